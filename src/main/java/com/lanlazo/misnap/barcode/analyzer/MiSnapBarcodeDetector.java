/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.lanlazo.misnap.barcode.analyzer;

public class MiSnapBarcodeDetector {}
