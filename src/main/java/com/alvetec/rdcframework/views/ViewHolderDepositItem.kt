/*
 * Binds one deposit line item to a RecyclerView row: front and back thumbnails, an amount field, a
 * take-photo button, a "..." image button, a status line with a badge, and a progress bar.
 * updateUi redraws the row. It stores the item, asks DepositModel for side bitmaps whose callbacks
 * switch button visibility, and picks border colours and status text from the item's side
 * dimensions, amount and result counts. Amount edits go back through saveAmount, which can be
 * started by the Done action, a back-key release or the text watcher. saveAmount writes to the
 * Deposit currently held by DepositViewModel. Photo and status clicks send an EventManager event
 * or clear a tooltip preference, then call the fragment.
 */
package com.alvetec.rdcframework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.activities.DepositFragmentInterface
import com.alvetec.rdcframework.dialogs.Tooltip
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.ResultsConverters
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.utility.EventManager
import com.alvetec.rdcframework.viewmodel.DepositViewModel

/**
 * The fragment handles photo capture and error display, and the view model supplies the deposit
 * that amount changes are saved against; every view lookup happens once, here at construction.
 */
class ViewHolderDepositItem internal constructor(
    private val context: Context,
    private val fragment: DepositFragmentInterface,
    private val depositViewModel: DepositViewModel,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Shared singletons; depositModel supplies registration status, the selected account index,
     * side bitmaps and amount updates.
     */
    private val depositModel: DepositModel = DepositModel.getInstance()
    private val uiSchema: UISchema = UISchema.instance
    /**
     * The item last passed to updateUi. It stays null until the first bind and whenever updateUi
     * receives null, and saveAmount then returns without saving.
     */
    private var item: DepositItem? = null
    private val cornerRadius = uiSchema.getDisplayDensity(context)

    val takePhotoButton: MaterialButton = itemView.findViewById(R.id.r)
    val frontImage: BorderedImageView = itemView.findViewById(R.id.G)
    val backImage: BorderedImageView = itemView.findViewById(R.id.b)
    val imageButton: AppCompatImageButton = itemView.findViewById(R.id.c)
    private val labelView: AppCompatTextView = itemView.findViewById(R.id.X)
    val amountEdit: RDCEditText = itemView.findViewById(R.id.A)
    private val statusLayout: LinearLayout = itemView.findViewById(R.id.I)
    private val statusIcon: ImageView = itemView.findViewById(R.id.M)
    val badgeIcon: ImageView = itemView.findViewById(R.id.N)
    private val statusText: AppCompatTextView = itemView.findViewById(R.id.b0)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.y0)
    /**
     * Built once and attached to statusLayout only while the bound item has flagged or unflagged
     * results; updateUi sets the listener to null otherwise.
     */
    private val errorClickListener = View.OnClickListener { showItemErrors(context, this, it) }

    /**
     * Sets progress bar visibility depending on whether the current line item has any back-end operation in progress.
     */
    fun updateProgress(item: DepositItem?) {
        // The bar shows while the shared queue still lists a pending operation for this item;
        // INVISIBLE rather than GONE keeps the row layout from shifting when it hides.
        val networkQueue = NetworkQueue.getOrCreate()
        if (networkQueue.hasPendingItem(item!!)) {
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * (Re)draw logic for line item. Use carefully!
     */
    fun updateUi(item: DepositItem?) {
        // The item is stored before any check, so saveAmount and the photo listeners always act on
        // the latest bind, even a null one.
        this.item = item

        try {
            if (depositModel.isDebugLogging()) {
                if (this.item == null) {
                    Log.d(
                        "RDCFramework",
                        "ViewHolderDepositItem: updateUIFromModel itemId=null"
                    )
                } else {
                    val msg = String.format(
                        "ViewHolderDepositItem: updateUIFromModel itemId=%d",
                        this.item?.itemId
                    )
                    Log.d("RDCFramework", msg)
                }
            }
            // Holders are recycled, so this disabled state resets everything a previous bind may
            // have set: listeners, bitmaps, border colours (0), the amount text and the badge.
            if (this.item == null || depositModel.getRegistrationStatus() != DepositModel.RDCRegistrationStatus.REGISTERED) {
                takePhotoButton.isEnabled = false
                takePhotoButton.alpha = 0.5f
                imageButton.isEnabled = false
                imageButton.alpha = 0.5f
                frontImage.setOnClickListener(null)
                frontImage.setImageBitmap(null)
                frontImage.setBorderColor(0)
                backImage.setOnClickListener(null)
                backImage.setImageBitmap(null)
                backImage.setBorderColor(0)

                statusLayout.setOnClickListener(null)
                statusLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        android.R.color.transparent
                    )
                )
                amountEdit.isEnabled = false
                amountEdit.setText("")
                // When getSelectedAccountIndex is -1, the status line shows a hint-tinted icon and
                // a string; any other index blanks both.
                if (depositModel.getSelectedAccountIndex().value != -1) {
                    statusIcon.visibility = View.INVISIBLE
                    statusText.text = ""
                } else {
                    statusIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(
                        context,
                        R.drawable.t,
                        uiSchema.getHintColor(context)
                    ))
                    statusIcon.visibility = View.VISIBLE
                    statusText.setText(context.getResources().getString(R.string.Y))
                }

                badgeIcon.visibility = View.INVISIBLE
                // Returning here skips every enabling step below, so an unregistered or empty row
                // stays inert.
                return
            }
            if (this.item == null) return

            // Take photo button should only be enabled if item has no image sides
            takePhotoButton.isEnabled =
                !(this.item!!.hasFrontDimensions() || this.item!!.hasBackDimensions())
            // Alpha tracks the enabled state, 1.0 when enabled and 0.5 when not; the same rule
            // applies to imageButton below.
            takePhotoButton.alpha = if (takePhotoButton.isEnabled) 1.0f else 0.5f

            // Request appropriate front and back image bitmaps
            if (uiSchema.showColorThumbs)
            {
                // Color sides are requested when showColorThumbs is true and black-and-white sides
                // otherwise, both with index 0. The callbacks also toggle takePhotoButton and
                // imageButton.
                depositModel.getItemImage(
                    this.item!!,
                    DepositItem.RDCImageType.FRONTCOLOR,
                    0,
                    frontCallback
                )
                depositModel.getItemImage(
                    this.item!!,
                    DepositItem.RDCImageType.BACKCOLOR,
                    0,
                    backCallback
                )
            } else {
                depositModel.getItemImage(
                    this.item!!,
                    DepositItem.RDCImageType.FRONTBW,
                    0,
                    frontCallback
                )
                depositModel.getItemImage(
                    this.item!!,
                    DepositItem.RDCImageType.BACKBW,
                    0,
                    backCallback
                )
            }

            // Update the progress bar if operation is still in progress
            updateProgress(item)

            // "..." image-button should always be active if item has front, but no back image
            imageButton.isEnabled =
                this.item!!.hasFrontDimensions() && !this.item!!.hasBackDimensions()
            imageButton.alpha = if (imageButton.isEnabled) 1.0f else 0.5f

            // Back image-view active only if item has front image
            backImage.isEnabled = this.item!!.hasFrontDimensions()
            // The amount field is editable for any bound item of a registered user, whether or not
            // images exist yet.
            amountEdit.isEnabled = true
            // Only a positive amount is shown, formatted with currencyFormat; 0.0 or a negative
            // amount leaves the field empty rather than showing a number.
            if (this.item!!.amount > 0) {
                amountEdit.setText(uiSchema.currencyFormat.format(this.item!!.amount))
            } else {
                amountEdit.setText("")
            }
            // These listeners are replaced on every bind, so a recycled row never reports clicks
            // for a previous item.
            frontImage.setOnClickListener { takeFrontPhoto(this, it) }
            backImage.setOnClickListener { takeBackPhoto(this, it) }
            // Border precedence is unflagged results (error colour), then flagged results (warning
            // colour), then success; a side with no dimensions gets the hint colour. Example: a
            // front with one flagged and one unflagged result gets the error colour, because the
            // unflagged check comes first.
            if (this.item!!.hasFrontDimensions()) {
                if (this.item!!.hasUnflaggedFrontResult()) frontImage.setBorderColor(
                    uiSchema.getErrorColor(context)
                ) else if (this.item!!.hasFlaggedFrontResult()) frontImage.setBorderColor(
                    uiSchema.getWarningColor(context)
                ) else frontImage.setBorderColor(uiSchema.getSuccessColor(context))
            } else {
                frontImage.setBorderColor(uiSchema.getHintColor(context))
            }
            if (this.item!!.hasBackDimensions()) {
                if (this.item!!.hasUnflaggedBackResult()) backImage.setBorderColor(
                    uiSchema.getErrorColor(context)
                ) else if (this.item!!.hasFlaggedBackResult()) backImage.setBorderColor(
                    uiSchema.getWarningColor(context)
                ) else backImage.setBorderColor(uiSchema.getSuccessColor(context))
            } else {
                backImage.setBorderColor(uiSchema.getHintColor(context))
            }
            // These two counts choose between the plain status branch (both zero) and the results
            // branch below.
            val resultsCountUnflagged: Int = this.item!!.countUnflaggedResults()
            val resultsCountFlagged: Int = this.item!!.countFlaggedResults()
            if (resultsCountUnflagged == 0 && resultsCountFlagged == 0) {
                // Item has no errors to display
                statusLayout.setOnClickListener(null)
                statusLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        android.R.color.transparent
                    )
                )
                badgeIcon.setImageDrawable(null)
                badgeIcon.visibility = View.INVISIBLE

                // Determine status icon/text based on item state
                if (this.item!!.hasFrontDimensions() && this.item!!.hasBackDimensions() && this.item!!.amount > 0) {
                    // Both front and back images present, amount non-zero
                    statusText.text = context.getResources().getString(R.string.S)
                    statusIcon.setImageDrawable(
                        VIPViewUtils.getTintedDrawable(
                            context,
                            R.drawable.a,
                            uiSchema.getSuccessColor(context)
                        )
                    )
                    statusIcon.visibility = View.VISIBLE
                    statusIcon.alpha = 1.0f
                } else if (!this.item!!.hasFrontDimensions()) {
                    // Front image missing
                    statusText.text = context.getResources().getString(R.string.R)
                    statusIcon.setImageDrawable(
                        VIPViewUtils.getTintedDrawable(
                            context,
                            R.drawable.t,
                            uiSchema.getHintColor(context)
                        )
                    )
                    statusIcon.visibility = View.VISIBLE
                    statusIcon.alpha = 0.5f
                } else if (!this.item!!.hasBackDimensions()) {
                    // Back image missing
                    statusText.text = context.getResources().getString(R.string.P)
                    statusIcon.setImageDrawable(
                        VIPViewUtils.getTintedDrawable(
                            context,
                            R.drawable.t,
                            uiSchema.getHintColor(context)
                        )
                    )
                    statusIcon.visibility = View.VISIBLE
                    statusIcon.alpha = 0.5f
                } else if (this.item!!.amount == 0.0) {
                    // Amount missing
                    statusText.text = context.getResources().getString(R.string.O)
                    statusIcon.setImageDrawable(
                        VIPViewUtils.getTintedDrawable(
                            context,
                            R.drawable.e,
                            uiSchema.getWarningColor(context)
                        )
                    )
                    statusIcon.visibility = View.VISIBLE
                    statusIcon.alpha = 0.5f
                } else
                    statusIcon.visibility = View.INVISIBLE
            } else {
                // Item has error(s); make status-line clickable
                statusLayout.setOnClickListener(errorClickListener)

                badgeIcon.setImageDrawable(
                    VIPViewUtils.getTintedDrawable(
                        context,
                        R.drawable.t,
                        uiSchema.getValueColor(
                            context
                        )
                    )
                )
                badgeIcon.visibility = View.VISIBLE
                // Unflagged results take precedence: when both counts are non-zero, the error
                // icon, error tint and unflagged count are used, and flagged results go
                // unmentioned.
                if (resultsCountUnflagged > 0) {
                    // Error icon
                    statusIcon.setImageDrawable(
                        VIPViewUtils.getTintedDrawable(
                            context,
                            R.drawable.y,
                            uiSchema.getErrorColor(context)
                        )
                    )
                    statusIcon.setContentDescription(context.getResources().getString(R.string.F))
                    // An alpha of 12 out of 255, about 5% opacity, gives the whole status row a
                    // faint tint.
                    statusLayout.setBackgroundColor(
                        ColorUtils.setAlphaComponent(
                            uiSchema.defaultErrorColor,
                            12
                        )
                    )
                    // A single result is titled from the first front result, falling back to the
                    // first back one. The front flag tells getErrorTitle which side it came from.
                    if (resultsCountUnflagged == 1) {
                        var res: String? = this.item!!.resultsFront.firstOrNull()
                        var front = true
                        if (res == null) {
                            res = this.item!!.resultsBack.firstOrNull()
                            front = false
                        }
                        if (res != null) statusText.text = ResultsConverters.getErrorTitle(
                            context,
                            front,
                            res
                        )
                    } else {
                        // The count serves as both the plural quantity and the format argument.
                        // For example, 3 results selects the plural form for 3 and inserts "3".
                        statusText.text = context.getResources().getQuantityString(
                            R.plurals.c,
                            resultsCountUnflagged,
                            resultsCountUnflagged
                        )
                    }
                } else {
                    // Warning icon
                    statusIcon.setImageDrawable(
                        VIPViewUtils.getTintedDrawable(
                            context,
                            R.drawable.e,
                            uiSchema.getWarningColor(context)
                        )
                    )
                    // The warning branch mirrors the error branch, using the warning colour and
                    // the flagged count.
                    statusIcon.setContentDescription(context.getResources().getString(R.string.B0))
                    statusLayout.setBackgroundColor(
                        ColorUtils.setAlphaComponent(
                            uiSchema.defaultWarningColor,
                            12
                        )
                    )
                    if (resultsCountFlagged == 1) {
                        var res: String? = this.item!!.resultsFront.firstOrNull()
                        var front = true
                        if (res == null) {
                            res = this.item!!.resultsBack.firstOrNull()
                            front = false
                        }
                        if (res != null) statusText.text = ResultsConverters.getErrorTitle(
                            context,
                            front,
                            res
                        )
                    } else {
                        // The count picks the plural form and fills it in, as in the error branch.
                        statusText.text = context.getResources().getQuantityString(
                            R.plurals.d,
                            resultsCountFlagged,
                            resultsCountFlagged
                        )
                    }
                }
                // Either results branch ends with the status icon fully visible and opaque.
                statusIcon.visibility = View.VISIBLE
                statusIcon.alpha = 1.0f
            }
        } catch (ex: Exception) {
            // Any exception during binding is only printed. The row keeps whatever state was set
            // before the failure.
            ex.printStackTrace()
        }
    }

    /**
     * Save the new amount to the model.
     */
    private fun saveAmount() {
        try {
            if (item == null) return
            var amountString = amountEdit.getText().toString()
            if (amountString.startsWith("$")) {
                amountString = uiSchema.currencyFormat.parse(amountString)?.toString()!!
            }
            val amount = if (amountString.isNotEmpty()) amountString.toDouble() else 0.0
            // The keyboard is hidden and focus cleared before the deposit lookup, so this happens
            // even when no deposit is available to save into.
            VIPViewUtils.hideKeyboard(context, amountEdit)
            amountEdit.clearFocus()
            val selectedDeposit: Deposit
            val data = depositViewModel.getDeposit()
            val `object` = data?.getValue()
            // The amount is saved only when the view model currently holds a Deposit; otherwise
            // the entered value is not stored in the model.
            if (`object` is Deposit) {
                selectedDeposit = `object`
                depositModel.updateDepositItemAmount(selectedDeposit, item!!, amount)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Callbacks receiving the front and back image bitmaps for this line item.
     */
    private val frontCallback: DepositItem.ImageBitmapCallback = object : DepositItem.ImageBitmapCallback {
        // A non-null front bitmap is shown and the take-photo button is hidden; a null bitmap
        // clears the thumbnail and brings the button back.
        override fun onBitmapReady(bitmap: Bitmap?) {
            if (bitmap != null) {
                frontImage.setImageBitmap(bitmap)
                takePhotoButton.visibility = View.INVISIBLE
            } else {
                frontImage.setImageDrawable(null)
                takePhotoButton.visibility = View.VISIBLE
            }
        }
    }
    private val backCallback: DepositItem.ImageBitmapCallback = object : DepositItem.ImageBitmapCallback {
        // A non-null back bitmap is not displayed itself. It is replaced by a fixed drawable
        // tinted with the theme's secondary text colour, and imageButton is hidden; null clears
        // the view and shows imageButton.
        override fun onBitmapReady(bitmap: Bitmap?) {
            if (bitmap != null) {
                val getIconColor =
                    VIPViewUtils.resolveThemeColor(context, android.R.attr.textColorSecondary)
                val icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.z
                )
                // mutate() gives this view its own drawable state, so the colour filter and alpha
                // of 128 (half opacity) do not leak into other users of the same resource.
                val newIcon: Drawable = icon!!.mutate()
                newIcon.setColorFilter(PorterDuffColorFilter(getIconColor, PorterDuff.Mode.SRC_IN))
                newIcon.alpha = 128
                backImage.setImageDrawable(newIcon)
                imageButton.visibility = View.INVISIBLE
            } else {
                backImage.setImageDrawable(null)
                imageButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Show the error details for this line item
     */
    private fun showItemErrors(context: Context, item: ViewHolderDepositItem, view: View) {
        // The error-details tooltip is turned off through its preference key, and the fragment then
        // shows the error details.
        Tooltip.clearPreference(context, "settings.deposit.showErrorDetailsTooltip")
        // The preference is cleared first, then the fragment shows the details.
        fragment.showItemErrors()
    }

    /**
     * Initialize the logic for this row
     */
    init {
        // Setup/update colors
        takePhotoButton.setTextColor(uiSchema.getValueColor(context))
        // The button only forwards the click to the fragment through takePhoto; which side is
        // captured is left to the fragment.
        takePhotoButton.setOnClickListener { v: View -> takePhoto(this, v) }
        // One state entry with an empty state set matches every view state, so the icon always
        // uses the value colour.
        val colorStateList = ColorStateList(
            arrayOf(IntArray(0)),
            intArrayOf(uiSchema.getValueColor(context))
        )
        takePhotoButton.iconTint = colorStateList
        frontImage.setBackgroundColor(uiSchema.getBackgroundColor(context))
        backImage.setBackgroundColor(uiSchema.getBackgroundColor(context))
        // imageButton stays disabled until updateUi finds a front side without a back side.
        imageButton.isEnabled = false
        imageButton.setImageDrawable(
            VIPViewUtils.getTintedDrawable(
                context,
                R.drawable.c,
                uiSchema.getValueColor(
                    context
                )
            )
        )

        // Setup/update typefaces
        var textView = itemView.findViewById<AppCompatTextView>(R.id.H)
        // These two labels may be missing from the layout, so each is styled only if found.
        if (textView != null) VIPViewUtils.setTextViewTypeface(
            textView,
            uiSchema.subtitleTypeface
        )
        textView = itemView.findViewById(R.id.d)
        if (textView != null) VIPViewUtils.setTextViewTypeface(
            textView,
            uiSchema.subtitleTypeface
        )

        // Setup amount EditText
        amountEdit.setOnEditorActionListener { view: TextView?, actionId: Int, event: KeyEvent? ->
            onEditorAction(
                this,
                view,
                actionId,
                event
            )
        }
        // Releasing the back key commits the amount, so closing the keyboard with back still
        // saves. Only ACTION_UP with a non-null event counts, so one press saves once.
        amountEdit.setKeyImeListener(object : RDCEditText.KeyImeListener {
            override fun onKey(keyCode: Int, event: KeyEvent?) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
                    commitAmount(this@ViewHolderDepositItem)
                }
            }
        })

        // Commit the amount once two decimal digits have been typed at the end
        amountEdit.addTextChangedListener(object : TextWatcher {
            // commitPending is decided in onTextChanged but acted on in afterTextChanged, once the
            // edit is fully applied to the text.
            private var commitPending: Boolean = false

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                commitPending = false

                val amount = s.toString()
                if (amount.length == 0) return
                // The text is split on a literal dot, with trailing empty parts dropped. For
                // example, "12.34" gives ["12", "34"] and "12." gives ["12"].
                val amountSplit =
                    amount.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // The condition is true when the text has exactly two decimal digits and the edit
                // began at the last character. Typing "4" after "12.3" gives start 4 and length 5,
                // so it commits. Pasting "12.34" or a setText from updateUi starts at 0 and does
                // not.
                val isPlusSignEntered = amountSplit.size >= 2 && amountSplit[1].length == 2 &&
                        start == amount.length - 1
                if (isPlusSignEntered) commitPending = true
            }

            override fun afterTextChanged(s: Editable) {
                // This path saves through commitAmount, which hides the keyboard and clears focus
                // as well.
                if (commitPending) commitAmount(this@ViewHolderDepositItem)
            }
        })

        // Setup/update colors
        labelView.setTextColor(uiSchema.getTextPrimaryColor(context))
        amountEdit.setTextColor(uiSchema.getValueColor(context))
        statusText.setTextColor(uiSchema.getHintColor(context))
        VIPViewUtils.setTextViewTypeface(labelView, uiSchema.subtitleTypeface)
        VIPViewUtils.setTextViewTypeface(amountEdit, uiSchema.titleTypeface)
        VIPViewUtils.setTextViewTypeface(statusText, uiSchema.titleTypeface)
    }

    companion object {
        /**
         * When the take photo button is clicked, notify the fragment
         */
        private fun takePhoto(item: ViewHolderDepositItem, view: View) {
            // The user event is recorded through EventManager, with no side-specific event, unlike
            // the thumbnail clicks below.
            EventManager.sendEvent(EventManager.RDCUserEvents.takePhotos)
            // The event is sent before the fragment is asked to take photos.
            item.fragment.takePhotos()
        }

        /**
         * When the amount EditText receives the Done action, dispatch the saveAmount() method
         */
        private fun onEditorAction(
            item: ViewHolderDepositItem,
            view: TextView?,
            actionId: Int,
            event: KeyEvent?
        ): Boolean {
            // Only the Done action is handled and consumed; any other action returns false,
            // leaving it to the default editor handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                item.saveAmount()
                return true
            }
            return false
        }

        /**
         * Call item's saveAmount() method
         */
        fun commitAmount(item: ViewHolderDepositItem) {
            // This path is reached from the back-key listener and the text watcher in init.
            item.saveAmount()
        }

        /**
         * Click listeners for the front and back image views
         */
        private fun takeFrontPhoto(item: ViewHolderDepositItem, view: View) {
            // The front thumbnail sends its own event, then asks the fragment to capture with
            // first argument true.
            EventManager.sendEvent(EventManager.RDCUserEvents.takePhotosFront)
            item.fragment.setCaptureSide(true, false)
        }

        private fun takeBackPhoto(item: ViewHolderDepositItem, view: View) {
            // The back thumbnail is the same as the front, with first argument false.
            EventManager.sendEvent(EventManager.RDCUserEvents.takePhotosBack)
            item.fragment.setCaptureSide(false, false)
        }
    }
}
