/*
 * Shows a horizontal strip of deposit-item thumbnails that both reflects and drives the view
 * model's selected index. Tapping a thumbnail writes its position to the view model. The
 * selected-index observer then calls the adapter's selectPosition, which scrolls the strip and
 * repaints the previously and newly selected thumbnails. Each thumbnail's border colour summarises
 * its item's state, and its opacity shows whether it is selected. Item-list updates are diffed
 * against the cached list and followed by a fresh selectPosition call, so the highlight matches
 * the rebound views.
 */
package com.alvetec.rdcframework.views

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.activities.DepositFragmentInterface
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.viewmodel.DepositViewModel

internal class ViewHolderImageScrubber(context: Context, depositFragment: DepositFragmentInterface, viewModel: DepositViewModel,
                                       view: View) : RecyclerView.ViewHolder(view) {

    private val uiSchema: UISchema
    private val viewModel: DepositViewModel
    /**
     * Display density, used as a multiplier when requesting thumbnail bitmaps.
     */
    private val itemSpacing: Float
    private val recyclerView: RecyclerView
    private val adapter: AdapterHorizontalScrubber
    private var depositItems: List<DepositItem?>? = null
    /**
     * Position last passed to selectPosition, used to find and repaint the previously highlighted
     * thumbnail.
     */
    private var selectedPosition: Int
    /**
     * Holds one thumbnail and its amount label. Clicks are taken on the image only and forwarded
     * together with the holder's adapter position.
     */
    internal class ViewHolderImageScrubberItem(view: View,
                                               clickHandler: VIPViewHolder.IViewHolderClickHandler?) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val clickHandler: VIPViewHolder.IViewHolderClickHandler?
        val image: BorderedImageView
        val label: AppCompatTextView

        init {
            var schema: UISchema = UISchema.Companion.instance
            this.clickHandler = clickHandler
            image = view.findViewById<View?>(R.id.G) as BorderedImageView
            image.setOnClickListener(this)
            label = view.findViewById<View?>(R.id.F0) as AppCompatTextView
            VIPViewUtils.setTextViewTypeface(label, schema.subtitleTypeface)
        }

        override fun onClick(v: View) {
            if (clickHandler != null) {
                // getAdapterPosition can be NO_POSITION while the holder is being removed or
                // updated; the handler created in onCreateViewHolder ignores that value.
                clickHandler.onItemClick(v, getAdapterPosition())
            }
        }
    }

    private inner class AdapterHorizontalScrubber internal constructor(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val depositModel: DepositModel
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): RecyclerView.ViewHolder {
            val v: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa, parent, false)
            return ViewHolderImageScrubberItem(v, object : VIPViewHolder.IViewHolderClickHandler {
                override fun onItemClick(caller: View?, position: Int) {
                    if (position == RecyclerView.NO_POSITION) return
                    // Only the view model is written here; scrolling and highlighting follow
                    // through the selected-index observer.
                    viewModel.setSelectedIndex(position)
                }
            }
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as ViewHolderImageScrubberItem?, position)
        }

        override fun getItemCount(): Int {
            // One placeholder thumbnail is shown before the list arrives.
            return if (depositItems == null) 1 else depositItems!!.size
        }

        override fun getItemId(position: Int): Long {
            // Null entries and the placeholder both report id 0.
            return if (depositItems == null || depositItems!!.get(position) == null) {
                0
            } else {
                depositItems!!.get(position)!!.itemId
            }
        }

        private fun bindItem(vhhsi: ViewHolderImageScrubberItem?, position: Int) {
            // The placeholder gets a warning border and a hidden label, and accessibility services
            // skip it because it has no item.
            if (depositItems == null) {
                vhhsi!!.image.setBorderColor(uiSchema.getWarningColor(context))
                vhhsi.label.setVisibility(View.INVISIBLE)
                vhhsi.image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            } else {
                val di: DepositItem? = depositItems!!.get(position)
                vhhsi!!.image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
                // The description carries the one-based position, so position 0 is described with
                // 1.
                vhhsi.image.setContentDescription(context.getString(R.string.T, position + 1))
                // Only a positive amount is shown. A zero or negative amount leaves the label
                // invisible, though it still takes up its layout space.
                if (di!!.amount > 0) {
                    vhhsi.label.setText(uiSchema.currencyFormat.format(di.amount))
                    vhhsi.label.setVisibility(View.VISIBLE)
                } else {
                    vhhsi.label.setVisibility(View.INVISIBLE)
                }
                // The size argument is 108 times the display density, so density 2.0 gives 216.
                // The callback sets the bitmap on this holder once it is ready.
                depositModel.getItemImage(di, DepositItem.RDCImageType.FRONTCOLOR, (108 * itemSpacing).toInt(),
                        object : DepositItem.ImageBitmapCallback {
                            override fun onBitmapReady(image: Bitmap?) {
                                vhhsi.image.setImageBitmap(image)
                            }
                        }
                )
                // Border and opacity are applied after the content, so every rebind also restores
                // the selection highlight.
                updateItemAppearance(vhhsi, position)
            }
        }

        private fun updateItemAppearance(vhhsi: ViewHolderImageScrubberItem?,
                                         position: Int) {
            val di: DepositItem? = depositItems!!.get(position)
            // Border precedence works like this: missing back dimensions gives a warning.
            // Otherwise an unflagged result gives an error. Otherwise a flagged result, a
            // non-positive amount or missing front dimensions gives a warning. Anything left gets
            // the success colour.
            if (di!!.hasBackDimensions()) {
                if (di!!.hasUnflaggedResult()) {
                    vhhsi!!.image.setBorderColor(uiSchema.getErrorColor(context))
                } else if (di!!.hasFlaggedResult() || !(di!!.amount > 0) || !di!!.hasFrontDimensions()) {
                    vhhsi!!.image.setBorderColor(uiSchema.getWarningColor(context))
                } else {
                    vhhsi!!.image.setBorderColor(uiSchema.getSuccessColor(context))
                }
            } else {
                vhhsi!!.image.setBorderColor(uiSchema.getWarningColor(context))
            }
            // With no deposit loaded there is no selection to show, so every thumbnail is fully
            // opaque.
            if (viewModel.getDeposit() == null || viewModel.getDeposit()!!.value == null) {
                vhhsi!!.image.alpha = 1.0f
                return
            }
            // Opacity follows the view model's current index, not selectedPosition. For example,
            // index 2 makes position 2 opaque and every other bound thumbnail half-transparent.
            val selectedItem: Int? = viewModel.getSelectedIndex().value
            if (selectedItem == null || selectedItem != position) {
                vhhsi!!.image.alpha = 0.5f
            } else {
                vhhsi!!.image.alpha = 1.0f
            }
        }

        /**
         * Expected to run after the view model's index has changed, since updateItemAppearance
         * reads that index to decide which thumbnail is opaque.
         */
        fun selectPosition(position: Int) {
            if (position != selectedPosition) {
                recyclerView!!.smoothScrollToPosition(position)
                // The old thumbnail is repainted only if it is still laid out; thumbnails off
                // screen get the correct look when they are next bound.
                if (selectedPosition >= 0) {
                    val previousSelected: ViewHolderImageScrubberItem? = recyclerView.findViewHolderForAdapterPosition(selectedPosition) as ViewHolderImageScrubberItem?
                    if (previousSelected != null) {
                        updateItemAppearance(previousSelected, selectedPosition)
                    }
                }
            } else {
                // For the same position the strip jumps without animation.
                recyclerView.scrollToPosition(position)
            }
            val selected: ViewHolderImageScrubberItem? = recyclerView.findViewHolderForAdapterPosition(position) as ViewHolderImageScrubberItem?
            if (selected != null) {
                updateItemAppearance(selected, position)
            }
            // Stored last so that the comparisons above use the previous selection.
            selectedPosition = position
        }

        init {
            depositModel = DepositModel.getInstance()
        }
    }

    init {
        uiSchema = UISchema.Companion.instance
        this.viewModel = viewModel
        itemSpacing = uiSchema.getDisplayDensity(context)
        recyclerView = view.findViewById<RecyclerView>(R.id.L)
        recyclerView!!.setLayoutManager(LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false))
        recyclerView.setHasFixedSize(true)
        adapter = AdapterHorizontalScrubber(context)
        // Stable ids are set before setAdapter because RecyclerView refuses this change once the
        // adapter has registered observers.
        adapter.setHasStableIds(true)
        val snapHelper: LinearSnapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.setAdapter(adapter)
        // The view model's selected index must already be non-null when this holder is
        // constructed.
        selectedPosition = viewModel.getSelectedIndex().value!!
        recyclerView.smoothScrollToPosition(selectedPosition)
        viewModel.getSelectedIndex().observe(depositFragment, object : Observer<Int> {
            override fun onChanged(integer: Int) {
                adapter.selectPosition(integer)
            }
        })
        // Items are observed only when the view model exposes a list; otherwise the strip keeps
        // its single placeholder.
        if (viewModel.getDepositItems() != null) {
            viewModel.getDepositItems()!!.observe(depositFragment, object : Observer<List<DepositItem?>?> {
                override fun onChanged(depositItems: List<DepositItem?>?) {
                    if (depositItems == null) return
                    // On the first list there is nothing to diff against, so everything is
                    // rebound, replacing the placeholder.
                    if (this@ViewHolderImageScrubber.depositItems == null) {
                        this@ViewHolderImageScrubber.depositItems = depositItems
                        adapter.notifyDataSetChanged()
                    } else {
                        // The cached list is swapped before dispatching so rebinds caused by the
                        // diff read the new items.
                        val diffResult2: DiffUtil.DiffResult = DepositItem.calculateDiffs(this@ViewHolderImageScrubber.depositItems!! as List<DepositItem>, depositItems as List<DepositItem>)
                        this@ViewHolderImageScrubber.depositItems = depositItems
                        diffResult2.dispatchUpdatesTo(adapter)
                    }
                    // The selection is re-applied so scrolling and opacity match the updated list.
                    adapter.selectPosition(viewModel.getSelectedIndex().value!!)
                }
            }
            )
        }
    }
}
