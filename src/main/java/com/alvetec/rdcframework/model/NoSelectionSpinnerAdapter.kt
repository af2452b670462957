/*
 * Wraps another SpinnerAdapter and adds a hint row at position 0, shifting each wrapped row down
 * by one, so position n shows the wrapped row n-1. The hint row is disabled, returns null from
 * getItem, and takes its views from the two layouts given to the constructor. Data-set observers
 * are registered on the wrapped adapter, so its change notifications reach the spinner directly.
 */
package com.alvetec.rdcframework.model

import android.content.Context
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.SpinnerAdapter

class NoSelectionSpinnerAdapter : SpinnerAdapter, ListAdapter {
    private val wrappedAdapter: SpinnerAdapter
    private val nothingSelectedLayout: Int
    private val nothingSelectedDropdownLayout: Int
    private val context: Context?
    private val inflater: LayoutInflater

    // Without a dropdown layout the first dropdown row is an empty view
    constructor(
        spinnerAdapter: SpinnerAdapter,
        nothingSelectedLayout: Int, context: Context?
    ) : this(spinnerAdapter, nothingSelectedLayout, -1, context)

    /**
     * Passing -1 as the dropdown layout makes getDropDownView show a blank View for the hint row.
     */
    constructor(
        adapter: SpinnerAdapter,
        nothingSelectedLayout: Int,
        nothingSelectedDropdownLayout: Int,
        context: Context?
    ) {
        this.wrappedAdapter = adapter
        this.nothingSelectedLayout = nothingSelectedLayout
        this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout
        this.context = context
        // The inflater is made once from the given context and reused for both hint layouts.
        inflater = LayoutInflater.from(context)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = if (position == 0) {
            // Display hint
            if (nothingSelectedDropdownLayout == -1) {
                View(context)
            } else {
                createDropDownNothingSelectedView(parent)
            }
        } else {
            // Passing null rather than convertView keeps a recycled hint view from being handed to
            // the wrapped adapter, since every row reports the same view type.
            wrappedAdapter.getDropDownView(position - 1, null, parent)
        }

        return view
    }

    protected fun createDropDownNothingSelectedView(parent: ViewGroup): View {
        // Inflate hint layout
        return inflater.inflate(nothingSelectedDropdownLayout, parent, false)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = if (position == 0) {
            createNothingSelectedView(parent)
        } else {
            wrappedAdapter.getView(position - 1, null, parent)
        }

        return view
    }

    protected fun createNothingSelectedView(parent: ViewGroup): View {
        // Inflate hint layout
        return inflater.inflate(nothingSelectedLayout, parent, false)
    }

    override fun getCount(): Int {
        // A wrapped adapter with 4 rows gives 5, and an empty one still gives 1, for the hint
        // alone.
        return wrappedAdapter.count + 1
    }

    override fun getItem(position: Int): Any? {
        return if (position == 0) null else wrappedAdapter.getItem(position - 1)
    }

    override fun getItemId(position: Int): Long {
        // Position 0 returns -1, and position 3 returns the wrapped adapter's id for its position
        // 2.
        return if (position >= 1) wrappedAdapter.getItemId(position - 1) else (position - 1).toLong()
    }

    override fun hasStableIds(): Boolean {
        return wrappedAdapter.hasStableIds()
    }

    /**
     * Reflects only the wrapped adapter, so this can be true while getCount returns 1.
     */
    override fun isEmpty(): Boolean {
        return wrappedAdapter.isEmpty()
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        wrappedAdapter.registerDataSetObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        wrappedAdapter.unregisterDataSetObserver(observer)
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return position != 0 // Don't allow the 'nothing selected' item to be picked
    }

    /**
     * All rows report one type, so convertView is ignored in getView and getDropDownView rather
     * than reused.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    companion object
}
