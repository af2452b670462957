/*
 * Empty abstract base type with no fields or methods of its own.
 */
package com.alvetec.rdcframework.views;

public abstract class ViewHostBase {

}
