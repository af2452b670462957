/*
 * Declares d, taking a non-null ProfilingRequest, and b, taking a Kotlin Continuation for a
 * ProfilingResult and returning a nullable Object.
 */
package com.pelvinex.mobileEnablement.displayCard.aa;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface e {
    void d(@NotNull com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingRequest request);

    @Nullable
    Object b(@NotNull Continuation<? super com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingResult> continuation);
}
