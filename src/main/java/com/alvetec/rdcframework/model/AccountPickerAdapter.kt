/*
 * Adapts a list of deposit accounts for a spinner, showing each account's title both in the closed
 * view and in the drop-down rows. Each view builder reuses a recycled view when it gets one,
 * inflates its own layout otherwise, and applies the UISchema title typeface on every bind. The
 * closed view also takes the value color and loses its horizontal padding.
 */
package com.alvetec.rdcframework.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewUtils

/**
 * The layout resource is 0 because the overrides below inflate both kinds of view themselves.
 */
class AccountPickerAdapter(context: Context, listAccounts: ArrayList<RDCDepositAccount>) :
    ArrayAdapter<RDCDepositAccount>(context, 0, listAccounts)
{
    private val uiSchema = UISchema.instance
    /**
     * Drop-down rows inflate layout bb and keep that layout's text color; a null item leaves the
     * recycled text in place.
     */
    private fun createDropDownView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        var convertView = convertView
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context)
                .inflate(R.layout.bb, parent, false)
        }
        val textView = convertView!!.findViewById<TextView>(R.id.Y)
        VIPViewUtils.setTextViewTypeface(textView, uiSchema.titleTypeface)
        val account = getItem(position)
        if (account != null)
        {
            val accountName = account.accountTitle
            textView.text = accountName
        }
        return convertView
    }

    /**
     * The closed spinner view uses layout D with the value color. As with drop-down rows,
     * a null item keeps old text.
     */
    private fun createView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        var convertView = convertView
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context)
                .inflate(R.layout.dd, parent, false)
        }
        val textView = convertView!!.findViewById<TextView>(R.id.Y)
        VIPViewUtils.setTextViewTypeface(textView, uiSchema.titleTypeface)
        textView.setTextColor(uiSchema.getValueColor(textView.context))
        val account = getItem(position)
        if (account != null)
        {
            val accountName = account.accountTitle
            textView.text = accountName
        }
        return convertView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        return createDropDownView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        var view = createView(position, convertView, parent)
        // Left and right padding are zeroed on every call while top and bottom are kept, so the
        // closed text has no horizontal inset.
        view.setPadding(0, view.paddingTop, 0, view.paddingBottom)
        return view
    }
}
