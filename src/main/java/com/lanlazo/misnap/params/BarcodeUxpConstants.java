/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanlazo.misnap.params;

public class BarcodeUxpConstants {
}
