/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.jalretia;

public abstract class AbstractBase {
}
