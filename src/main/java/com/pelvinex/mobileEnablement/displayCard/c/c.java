/*
 * Single-method interface: e accepts a non-null app info b.
 */
package com.pelvinex.mobileEnablement.displayCard.c;

import com.pelvinex.mobileEnablement.displayCard.appinfo.b;

import org.jetbrains.annotations.NotNull;

public interface c {
    void e( @NotNull b appInfo);
}
