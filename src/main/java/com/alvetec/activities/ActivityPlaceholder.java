/*
 * An empty abstract class with no fields or methods.
 */
package com.alvetec.activities;

public abstract class ActivityPlaceholder {
}
