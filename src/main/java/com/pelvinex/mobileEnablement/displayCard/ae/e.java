/*
 * Single-method interface: c accepts a non-null VerifyRequest and returns nothing.
 */
package com.pelvinex.mobileEnablement.displayCard.ae;

import org.jetbrains.annotations.NotNull;

public interface e {
    void c( @NotNull com.pelvinex.mobileEnablement.displayCard.model.VerifyRequest request);
}
