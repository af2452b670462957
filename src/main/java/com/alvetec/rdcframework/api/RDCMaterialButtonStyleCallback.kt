/*
 * Hook with applyStyle and resetStyle, each handed a Context and a MaterialButton, for the host
 * app to style buttons.
 */
package com.alvetec.rdcframework.api

import android.content.Context
import com.google.android.material.button.MaterialButton

/**
 * Optional button styling hook for MaterialButtons.
 */
interface RDCMaterialButtonStyleCallback {

    fun applyStyle(context: Context, button: MaterialButton)

    fun resetStyle(context: Context, button: MaterialButton)
}
