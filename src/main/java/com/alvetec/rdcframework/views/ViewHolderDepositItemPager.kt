/*
 * Shows deposit items as full-width horizontal pages, one item per page, and keeps the paged
 * position in step with the view model's selected index. When a swipe settles, the snapped page is
 * read and written to the view model. The selected-index observer then calls the adapter's
 * selectPosition, which scrolls the pager to that index. The shared selectedPosition field is set
 * before the view model is written, so when the observer echoes the change back it finds the same
 * position and jumps instead of starting a second smooth scroll. Item-list updates replace the
 * cached list, notify the adapter and refresh the progress shown on the visible page.
 */
package com.alvetec.rdcframework.views

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.activities.DepositFragmentInterface
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.viewmodel.DepositViewModel

internal class ViewHolderDepositItemPager(context: Context, depositFragment: DepositFragmentInterface, viewModel: DepositViewModel,
                                          view: View) : RecyclerView.ViewHolder(view) {

    private val viewModel: DepositViewModel
    protected val recyclerView: RecyclerView
    private val layoutManager: LinearLayoutManager
    private val adapter: DepositItemPagerAdapter
    private val snapHelper: PagerSnapHelper
    /**
     * Last position applied by the scroll listener or by selectPosition; -1 until a deposit's
     * selected index is restored, and -1 again if no page is snapped when scrolling stops.
     */
    private var selectedPosition = -1
    /**
     * Cached copy of the observed item list. It stays null until the first non-null emission, and
     * until then the adapter shows a single placeholder page.
     */
    private var depositItems: List<DepositItem?>? = null

    init {
        this.viewModel = viewModel
        recyclerView = view.findViewById<View?>(R.id.p0) as RecyclerView
        // keep the pager from scrolling when a child's focused EditText asks to be shown
        layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            // Both overloads are overridden so the EditText check applies whichever one is
            // invoked. The child is cast to ViewGroup, so each page's root view is expected to be
            // one.
            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
                return if ((child as ViewGroup).focusedChild is EditText) {
                    false
                } else {
                    super.requestChildRectangleOnScreen(parent, child, rect, immediate)
                }
            }

            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect,
                            immediate: Boolean, focusedChildVisible: Boolean): Boolean {
                return if ((child as ViewGroup).focusedChild is EditText) {
                    false
                } else {
                    super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
                }
            }
        }
        recyclerView!!.setLayoutManager(layoutManager)

        adapter = DepositItemPagerAdapter(context, depositFragment)
        // Stable ids are set before setAdapter because RecyclerView refuses this change once the
        // adapter has registered observers.
        adapter.setHasStableIds(true)
        snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setAdapter(adapter)
        // The stored page is restored only when a deposit is loaded, and the selected index must
        // then be non-null.
        if (viewModel.getDeposit() != null && viewModel.getDeposit()!!.value != null) {
            selectedPosition = viewModel.getSelectedIndex().value!!
            recyclerView.scrollToPosition(selectedPosition)
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Reading the position only when idle keeps pages that are merely passed over
                // while dragging or settling from being published.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val currentPosition: Int = findSnappedPosition()
                    // selectedPosition is assigned before the view model is written, so the
                    // observer's selectPosition call sees an unchanged position and uses
                    // scrollToPosition rather than another smooth scroll.
                    if (selectedPosition != currentPosition) {
                        selectedPosition = currentPosition
                        viewModel.setSelectedIndex(currentPosition)
                    }
                }
            }
        })
        viewModel.getSelectedIndex().observe(depositFragment, object : Observer<Int> {
            override fun onChanged(integer: Int) {
                adapter.selectPosition(integer)
            }
        })
        viewModel.getDepositItems()!!.observe(depositFragment, object : Observer<List<DepositItem?>?> {
            override fun onChanged(depositItems: List<DepositItem?>?) {
                if (depositItems == null) return
                // On the first list there is nothing to diff against, so everything is rebound,
                // replacing the single placeholder page.
                if (this@ViewHolderDepositItemPager.depositItems == null) {
                    this@ViewHolderDepositItemPager.depositItems = depositItems
                    adapter.notifyDataSetChanged()
                } else {
                    // The field is swapped before dispatching so that any rebinds triggered by the
                    // diff read the new list.
                    val diffResult2: DiffUtil.DiffResult = DepositItem.calculateDiffs(this@ViewHolderDepositItemPager.depositItems!! as List<DepositItem>, depositItems as List<DepositItem>)
                    this@ViewHolderDepositItemPager.depositItems = depositItems
                    diffResult2.dispatchUpdatesTo(adapter)
                }
                // After the adapter changes, the selection is re-applied and the page at the
                // selected index, if it is laid out, gets its progress refreshed from the new
                // item.
                val selectedIndex: Int = viewModel.getSelectedIndex().value!!
                adapter.selectPosition(selectedIndex)
                var currentItem: ViewHolderDepositItem? = this@ViewHolderDepositItemPager.currentItem
                if (currentItem != null) {
                    currentItem.updateProgress(this@ViewHolderDepositItemPager.depositItems!!.get(selectedIndex))
                }
            }
        }
        )
    }

    /**
     * Returns the adapter position of the page the snap helper aligns to, or -1 when it finds no
     * snap view, for example when no child is attached.
     */
    private fun findSnappedPosition(): Int {
        val snappedView: View? = snapHelper.findSnapView(layoutManager)
        return if (snappedView == null) {
            -1
        } else {
            layoutManager.getPosition(snappedView)
        }
    }

    /**
     * Looks up the bound page for the selected index. Returns null when no deposit is loaded, when
     * the index is negative, or when that position has no view holder laid out.
     */
    val currentItem: ViewHolderDepositItem?
        get() {
            if (viewModel.getDeposit() == null || viewModel.getDeposit()!!.value == null) {
                return null
            }
            val selectedIndex: Int = viewModel.getSelectedIndex().value!!
            return if (selectedIndex >= 0) {
                recyclerView.findViewHolderForAdapterPosition(selectedIndex) as ViewHolderDepositItem?
            } else {
                null
            }
        }

    /**
     * Asks the adapter to rebind the selected page, which runs updateUi again with that page's
     * item.
     */
    fun refreshCurrentItem() {
        val selectedIndex: Int = viewModel.getSelectedIndex().value!!
        if (selectedIndex >= 0) {
            adapter.notifyItemChanged(selectedIndex)
        }
    }

    private inner class DepositItemPagerAdapter internal constructor(private val context: Context, private val depositFragment: DepositFragmentInterface) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.s, parent, false)
            return ViewHolderDepositItem(context, depositFragment, viewModel, v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            var itemHolder: ViewHolderDepositItem = holder as ViewHolderDepositItem
            // Before any list arrives, the single placeholder page is bound with a null item.
            itemHolder.updateUi(if (depositItems == null) null else depositItems!!.get(position))
        }

        /**
         * Smooth-scrolls only to a new position. For the current position it jumps, which also
         * realigns a page that was left partly scrolled.
         */
        fun selectPosition(position: Int) {
            if (position != selectedPosition) {
                recyclerView!!.smoothScrollToPosition(position)
            } else {
                recyclerView.scrollToPosition(position)
            }
            selectedPosition = position
        }

        override fun getItemCount(): Int {
            // One placeholder page is shown before the list arrives; after that there is one page
            // per entry, including null entries.
            return if (depositItems == null) 1 else depositItems!!.size
        }

        override fun getItemId(position: Int): Long {
            // Null entries and the placeholder share id 0, because an id is read only from a
            // non-null item.
            return if (depositItems == null || depositItems!!.get(position) == null) {
                0
            } else {
                depositItems!!.get(position)!!.itemId
            }
        }
    }
}
