/*
 * Declares an empty public class BR with no members.
 */
package com.jalretia;

@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public class BR {
}
