/*
 * Keeps at most one cancelable message dialog, held in this object's single nullable field. While
 * a dialog is held, show() does nothing, so a second call keeps the first message. dismiss()
 * closes the dialog and forgets it, and the dismiss listener forgets it when it closes some other
 * way, such as a cancel.
 */
package com.alvetec.rdcframework.dialogs

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewUtils

object WorkingDialog
{
    private var dialog: AlertDialog? = null
    fun dismiss()
    {
        dialog?.dismiss()
        dialog = null
    }
    fun show(context: Context, message: String)
    {
        if (dialog == null)
        {
            val inflater = LayoutInflater.from(context)
            val dialogView =
                inflater.inflate(R.layout.ff, null)
            val tv = dialogView.findViewById<TextView>(R.id.D0)
            VIPViewUtils.setTextViewTypeface(tv, UISchema.instance.titleTypeface)
            tv.text = message
            val builder = AlertDialog.Builder(context, R.style.a)
            builder.setCancelable(true)
            builder.setView(dialogView)
            dialog = builder.create()
            // The identity check keeps a late dismiss callback from an earlier dialog from
            // clearing a newer one stored after dismiss().
            dialog?.setOnDismissListener { if (dialog === it) dialog = null }
            dialog?.show()
        }
    }
}
