/*
 * Declares two b overloads, one taking a nullable NetworkError; DefaultImpls.d calls that overload
 * on a given callback and throws UnsupportedOperationException whenever handler is non-null.
 */
package com.pelvinex.mobileEnablement.displayCard.ae;

import com.pelvinex.mobileFoundation.dataProvider.NetworkError;

import org.jetbrains.annotations.Nullable;

public interface c {
    void b();

    void b( @Nullable NetworkError error);


    public static final class DefaultImpls {
        // Uses a null error when bit 0 of the mask marks the argument as omitted.
        public static void d(c callback, NetworkError error, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: playIntegrityCheckFailure");
            } else {
                // Mask 1 or 3 drops the passed error; mask 0 or 2 passes it through unchanged.
                if ((mask & 1) != 0) {
                    error = null;
                }

                callback.b(error);
            }
        }
    }
}
