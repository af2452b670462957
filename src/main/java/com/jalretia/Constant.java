/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalretia;

public class Constant {
}
