/*
 * Passes every key event seen before the input method to an optional listener, then keeps the
 * normal handling.
 */
package com.alvetec.rdcframework.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class RDCEditText(context: Context, attrs: AttributeSet?) :
    AppCompatEditText(context, attrs) {

    private var keyImeListener: KeyImeListener? = null

    /**
     * The listener's result is ignored, so it can observe keys but cannot consume them.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        keyImeListener?.let {
            it.onKey(keyCode, event)
        }
        return super.onKeyPreIme(keyCode, event)
    }

    interface KeyImeListener {
        fun onKey(keyCode: Int, event: KeyEvent?)
    }

    fun setKeyImeListener(listener: KeyImeListener?) {
        keyImeListener = listener
    }

}
