package com.alvetec.rdcframework.activities

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/// <summary>
/// A <see cref="RecyclerView.SmoothScroller"/> that scrolls to the top of the List.
/// </summary>
class ScrollToTopSmoothScroller : LinearSmoothScroller
{
    // The context gives the display metrics that the scroll speed is measured in.
    constructor(context: Context) : super(context)
    {
    }

    // Returns SNAP_TO_START, the same value as the override below.
    override fun getVerticalSnapPreference(): Int
    {
        return LinearSmoothScroller.SNAP_TO_START
    }

    override fun getHorizontalSnapPreference(): Int
    {
        return LinearSmoothScroller.SNAP_TO_START
    }
} // class ScrollToTopSmoothScroller
