/*
 * Abstract base with no members, so it can only be subclassed.
 */
package com.alvetec.views;

public abstract class ViewBase
{
}
