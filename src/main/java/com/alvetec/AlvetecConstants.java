/*
 * An empty class with no fields, methods or constructors.
 */
package com.alvetec;

public class AlvetecConstants {
}
