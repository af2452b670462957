/*
 * Shows the results recorded for one deposit item as a scrolling list split into a front section
 * and a back section. onCreate applies the schema theme and toolbar, then observes the deposit
 * from DepositViewModel; each non-null value picks the item at the index passed in the intent and
 * installs a fresh ErrorAdapter. The adapter works out every row's view type once, in its init
 * block, and uses frontRowEnd to tell front rows from back rows. The binding methods therefore
 * work out, from the position alone, which side and which result a row shows. A single footer row
 * always ends the list.
 */
package com.alvetec.rdcframework.activities

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.ResultsConverters
import com.alvetec.rdcframework.viewmodel.DepositViewModel
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewHolder.ErrorImgViewHolder
import com.alvetec.rdcframework.views.VIPViewHolder.ErrorInfoViewHolder
import com.alvetec.rdcframework.views.VIPViewHolder.ViewHolderFooterLogos
import com.alvetec.rdcframework.views.VIPViewHolder.ViewHolderLabel
import com.alvetec.rdcframework.views.VIPViewHolder.ViewHolderSectionHeader
import com.alvetec.rdcframework.views.VIPViewUtils

class ErrorActivity : AppCompatActivity() {
    /**
     * Read in onCreate before any adapter exists; the inner adapter uses it later for text and
     * warning colors.
     */
    private lateinit var schema: UISchema

    private lateinit var recyclerView: RecyclerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        schema = UISchema.instance
        // A themeResId of 0 keeps the manifest theme. setTheme must run before setContentView
        // to take effect.
        if (schema.themeResId > 0) {
            setTheme(schema.themeResId)
        }
        setContentView(R.layout.c)

        val toolbar = findViewById<Toolbar>(R.id.G0)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        VIPViewUtils.styleToolbar(this, toolbar)
        title = resources.getString( R.string.Q)
        recyclerView = findViewById<RecyclerView>( R.id.D).apply {
            layoutManager = LinearLayoutManager(this@ErrorActivity)
        }

        val viewModel = ViewModelProvider(this).get(DepositViewModel::class.java)

        // When getDeposit returns null, no observer is registered and the list stays empty.
        val liveData: LiveData<Deposit?>? = viewModel.getDeposit()

        liveData?.observe(this, object : Observer<Deposit?> {
            override fun onChanged(data: Deposit?) {
                // A null deposit leaves any current adapter in place.
                if (data == null) return

                val extras = intent.extras
                // getInt yields 0 when the key is absent, so both a missing key and missing extras
                // select the first item.
                var selectedItemIndex = 0

                if (extras != null) {
                    selectedItemIndex = extras.getInt("com.alvetec.deposit.selectedItemIndex")
                }


                // If items is null, no adapter is set.
                val depositItem = data.items?.get(selectedItemIndex)
                depositItem?.let {
                    // Every non-null emission builds a new adapter, because the row layout is
                    // fixed when the adapter is constructed.
                    recyclerView.adapter = ErrorAdapter(
                        it
                    )
                }
            }
        })
    }

    /**
     * Only the toolbar's home button is handled, by closing this screen; other items return false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    inner class ErrorAdapter(private val depositItem: DepositItem) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View type codes stored in rowTypes; frontLabelType and backLabelType inflate the same
         * label layout and are bound alike, by position.
         */
        private var headerType = 0

        private val footerType = 1

        private val infoType = 2

        private val imageType = 3

        private val frontLabelType = 4

        private val backLabelType = 5

        /**
         * One entry per visible row, in display order; getItemCount and getItemViewType read it
         * directly.
         */
        private val rowTypes = ArrayList<Int>()

        /**
         * Number of rows in the front block, which is also the position of the first back row; it
         * stays 0 when there are no front results, so every row counts as back.
         */
        private var frontRowEnd = 0


        /**
         * Requests the front or back black-and-white image from the DepositModel singleton; the
         * callback sets the delivered bitmap into the view, and a null bitmap clears it.
         */
        private fun generateBWCheckImage(
            isFront: Boolean,
            myImage: ImageView
        ) {
            val dmodel: DepositModel = DepositModel.getInstance()
            val imageCallback: DepositItem.ImageBitmapCallback =
                object : DepositItem.ImageBitmapCallback {
                    override fun onBitmapReady(bitmap: Bitmap?) {
                        myImage.setImageBitmap(bitmap)
                    }
                }
            val imageType: DepositItem.RDCImageType = if (isFront)
                DepositItem.RDCImageType.FRONTBW
            else
                DepositItem.RDCImageType.BACKBW
            dmodel.getItemImage(depositItem, imageType, 0, imageCallback)
            var descId = R.string.i
            if (isFront) descId = R.string.j
            myImage.contentDescription = getString(descId)
        }

        /**
         * Example: with 2 front results frontRowEnd is 5, so positions 0 to 4 are front and
         * positions from 5 on are back.
         */
        private fun isFrontPosition(position: Int): Boolean {
            return position < frontRowEnd
        }

        /**
         * The front label text depends on whether the front has an unflagged result, while the
         * back label is always q0.
         */
        private fun bindLabel(
            isFront: Boolean,
            footer: ViewHolderLabel
        ) {

            if (isFront) {
                val labelStringResId =
                    if (depositItem.hasUnflaggedFrontResult()) R.string.r0 else R.string.s0
                footer.labelView.text = getString(labelStringResId)
            } else {
                footer.labelView.setText(R.string.q0)
            }
            footer.labelView.setTextColor(schema.defaultTextPrimaryColor)
            // (255 * 0.05).toInt() is 12 (12.75 truncated), giving the warning color at about 5%
            // opacity.
            footer.itemView.setBackgroundColor(
                ColorUtils.setAlphaComponent(
                    schema.defaultWarningColor, (255 * 0.05).toInt()
                )
            )
        }

        /**
         * Finds the result string from the position, then sets the title, an HTML message and an
         * icon whose drawable, tint and description depend on whether the result is a usability
         * error.
         */
        private fun bindErrorInfo(isFront: Boolean, vh: ErrorInfoViewHolder, vpos: Int) {

            val result: String
            // Skip the header and image rows (and, for the back, all front rows)
            var listIndex: Int = (if (isFront) vpos - 2 else vpos - (frontRowEnd + 1)
                    - (if (depositItem.hasUnflaggedBackResult()) 1 else 0))
            // Example: with 2 front results (frontRowEnd 5) and an unflagged back, the back rows
            // are header 5, image 6 and first result 7, and 7 - 6 - 1 gives index 0; without the
            // back image the first result sits at 6, and 6 - 6 - 0 also gives 0.
            val resultsList =
                if (isFront) depositItem.resultsFront else depositItem.resultsBack
            result = resultsList[listIndex]
            vh.titleView.text = ResultsConverters.getErrorTitle(applicationContext, isFront, result)
            vh.subtitleView.text = Html.fromHtml(
                ResultsConverters.getErrorMessage(
                    applicationContext,
                    depositItem,
                    isFront,
                    result
                ))
            // Usability errors get drawable e and the warning color; all other results get
            // drawable y and the error color.
            val isUsabilityError = ResultsConverters.isUsabilityError(result)
            val drawableRes = if (isUsabilityError) R.drawable.e else R.drawable.y
            val myDrawable: Drawable? = ContextCompat.getDrawable(applicationContext, drawableRes)
            val colorRes: Int = if (isUsabilityError) schema.getWarningColor(
                applicationContext
            ) else schema.getErrorColor(applicationContext)
            vh.iconView.setImageDrawable(myDrawable)
            // The tint is applied to the drawable wrapped by DrawableCompat, which makes tinting
            // work on older API levels too.
            DrawableCompat.setTint(DrawableCompat.wrap(vh.iconView.drawable), colorRes)
            val descId: Int = if (isUsabilityError) R.string.B0 else R.string.F
            vh.iconView.contentDescription = getString(descId)
        }

        override fun getItemCount(): Int {
            return rowTypes.size
        }

        override fun getItemViewType(position: Int): Int {
            return rowTypes[position]
        }

        /**
         * Dispatches on the holder's class, and each branch works out the side from the position.
         * Footer holders match no branch and keep their inflated content.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val isFront: Boolean
            if (holder is ViewHolderSectionHeader) {
                val holderText = holder as ViewHolderSectionHeader
                isFront = isFrontPosition(position)
                holderText.headerView.text = if (isFront) "FRONT" else "BACK"
            } else if (holder is ErrorImgViewHolder) {
                isFront = isFrontPosition(position)
                generateBWCheckImage(isFront, holder.imageView)
            } else if (holder is ErrorInfoViewHolder) {
                isFront = isFrontPosition(position)
                bindErrorInfo(isFront, holder, position)
            } else if (holder is ViewHolderLabel) {
                isFront = isFrontPosition(position)
                bindLabel(isFront, holder)
            }
        }

        /**
         * Maps each view type code to its layout; an unknown code throws IllegalArgumentException.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                footerType -> {
                    val layoutInflater = LayoutInflater.from(parent.context)
                    val footer = layoutInflater.inflate(R.layout.u, parent, false)
                    return ViewHolderFooterLogos(footer)
                }
                headerType -> {
                    val layoutInflater = LayoutInflater.from(parent.context)
                    val header = layoutInflater.inflate(R.layout.v, parent, false)
                    return ViewHolderSectionHeader(header)
                }
                imageType -> {
                    val layoutInflater = LayoutInflater.from(parent.context)
                    val imgView2 = layoutInflater.inflate(R.layout.h, parent, false)
                    return ErrorImgViewHolder(imgView2)
                }
                infoType -> {
                    val layoutInflater = LayoutInflater.from(parent.context)
                    val view = layoutInflater.inflate(R.layout.i, parent, false)
                    return ErrorInfoViewHolder(view)
                }
                frontLabelType, backLabelType -> {
                    val layoutInflater = LayoutInflater.from(parent.context)
                    val label = layoutInflater.inflate(R.layout.z, parent, false)
                    return ViewHolderLabel(label)
                }
                else -> {
                    throw IllegalArgumentException("unexpected viewType $viewType")
                }
            }
        }

        /**
         * This block must stay below the rowTypes and frontRowEnd declarations, because Kotlin
         * runs property initializers and init blocks in textual order.
         */
        init {

            // The front block is a header, an image, one row per result and a label, so
            // frontRowEnd ends at 3 plus the number of front results, e.g. 5 for 2 results.
            if (!depositItem.resultsFront.isEmpty()) {
                rowTypes.add(headerType)
                rowTypes.add(imageType)
                frontRowEnd = 2
                for (result in depositItem.resultsFront) {
                    rowTypes.add(infoType)
                    frontRowEnd++
                }
                // The type chosen here does not affect the text, since bindLabel checks
                // hasUnflaggedFrontResult itself.
                rowTypes.add(if (depositItem.hasUnflaggedFrontResult()) frontLabelType else backLabelType)
                frontRowEnd++
            }
            // The back image and label appear only when the back has an unflagged result, which
            // matches the extra offset in bindErrorInfo.
            if (!depositItem.resultsBack.isEmpty()) {
                rowTypes.add(headerType)
                if (depositItem.hasUnflaggedBackResult()) rowTypes.add(imageType)
                for (result in depositItem.resultsBack) {
                    rowTypes.add(infoType)
                }
                if (depositItem.hasUnflaggedBackResult()) rowTypes.add(frontLabelType)
            }
            // The footer is always last, so an item with no results yields a single footer row.
            rowTypes.add(footerType)
        }
    }
}
