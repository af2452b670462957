/*
 * An empty abstract class with no fields or methods.
 */
package com.alvetec;

public abstract class BasePlaceholder {
}
