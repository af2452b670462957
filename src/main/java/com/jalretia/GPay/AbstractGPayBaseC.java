/*
 * Declares an empty abstract base class that has no members and no behavior.
 */
package com.jalretia.GPay;

public abstract class AbstractGPayBaseC {}
