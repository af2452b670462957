/*
 * Empty FileProvider subclass; all of its behaviour is inherited.
 */
package com.jalretia;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
