/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanlazo.misnap.serverconnection;

public class ServerTransaction {
}
