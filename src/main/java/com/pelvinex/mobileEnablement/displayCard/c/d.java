/*
 * Declares two a overloads, each taking a non-null c listener plus either a card result or a
 * NetworkError.
 */
package com.pelvinex.mobileEnablement.displayCard.c;

import com.pelvinex.mobileFoundation.dataProvider.NetworkError;

import org.jetbrains.annotations.NotNull;

public interface d {
    void a( @NotNull c cardEventListener, @NotNull com.pelvinex.mobileEnablement.displayCard.b.c cardResult);

    void a( @NotNull c cardEventListener, @NotNull NetworkError error);
}
