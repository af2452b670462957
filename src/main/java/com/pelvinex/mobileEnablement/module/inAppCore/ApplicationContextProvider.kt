/*
 * Holds one shared Context set through provideContext; reading context before that throws
 * UninitializedPropertyAccessException.
 */
package com.pelvinex.mobileEnablement.module.inAppCore

import android.content.Context

object ApplicationContextProvider {

    lateinit var context: Context

    fun provideContext(context: Context) {
        this.context = context
    }
}
