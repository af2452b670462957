/*
 * Submits a loaded deposit through the network queue and shows the outcome as a short list.
 * onCreate marks the screen busy, observes the view model's deposit once and hands it to
 * NetworkQueue together with the callback. The callback clears busy, records either the committed
 * deposit details from DepositModel or the error message, then on the main thread updates the
 * title, list size and options menu. The adapter reads the activity's busy, submitted, status,
 * note, depositId and errorMessage fields to choose which rows exist and what they show. The
 * result stays RESULT_CANCELED unless a commit returns a non-zero deposit id.
 */
package com.alvetec.rdcframework.activities

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.viewmodel.DepositViewModel
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewHolder
import com.alvetec.rdcframework.views.VIPViewUtils
import java.util.Locale

class DepositSubmitActivity : AppCompatActivity() {

    companion object

    /**
     * These lateinit fields are set in onCreate before the observer can fire or the adapter can
     * bind, so later reads find them initialized.
     */
    private lateinit var model : DepositModel
    private lateinit var schema : UISchema
    private lateinit var context : DepositSubmitActivity
    private var deposit : Deposit? = null
    private var status : String? = null
    private var depositId : Long = 0
    private lateinit var adapter : SubmitListAdapter
    /**
     * True from onCreate until either callback method runs; it blocks back navigation, hides the
     * close menu item, shrinks the list to two rows and shows the spinner.
     */
    private var busy : Boolean = false
    /**
     * Set only by onSuccess when the committed id is non-zero; it selects the success or failure
     * branch for the title, the rows and the result code.
     */
    private var submitted : Boolean = false
    private var note : String? = null
    private var errorMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = this

        DepositModel.initialize(context)
        model = DepositModel.getInstance()
        schema = UISchema.instance

        // A positive resource id is applied before setContentView, so the layout inflates with
        // that theme; zero or below keeps the activity's declared theme.
        if (schema.themeResId > 0) {
            setTheme(schema.themeResId)
        }

        val viewModel = ViewModelProvider(this)[DepositViewModel::class.java]

        // These defaults must be in place before the adapter is built, because its init reads busy
        // to size the list.
        busy = true
        submitted = false
        // Leaving before a successful commit, by the menu item, the button or back, reports this
        // cancelled result.
        setResult(Activity.RESULT_CANCELED)

        setContentView(R.layout.d)

        val toolbar : Toolbar = findViewById(R.id.G0)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        VIPViewUtils.styleToolbar(this, toolbar!!)
        context.title = resources.getString(R.string.o0)

        val submitRecyclerView = findViewById<RecyclerView>(R.id.j0)
        submitRecyclerView.layoutManager = LinearLayoutManager(context)

        // Built after busy is true, so its init sets two rows: the spinner at position 0 and the
        // footer at position 1.
        adapter = SubmitListAdapter(context)
        submitRecyclerView.adapter = adapter

        // Submit the deposit once it has been loaded, then stop observing. The manifest keeps this
        // screen through a rotation, so no new screen observes the retained view model and commits again.
        val depositObserver = object : Observer<Deposit?> {
            override fun onChanged(d: Deposit?) {
                val liveData = viewModel.getDeposit()
                liveData?.removeObserver(this)
                deposit = d
                // callback is a property initialized when the activity object is constructed, so
                // it already exists here even though it is declared further down.
                NetworkQueue.getOrCreate().sendDepositCommit(deposit!!, callback!!)
            }
        }

        val data = viewModel.getDeposit()
        data?.observe(this, depositObserver)
    }

    override fun onCreateOptionsMenu(menu : Menu) : Boolean {
        // The menu is rebuilt by invalidateOptionsMenu from the callbacks, so item 1103 appears
        // only after the commit finishes.
        if (!busy) {
            val item = menu.add(Menu.NONE, 1103, Menu.NONE, resources.getString(R.string.o))
            // With a tint the icon is recoloured with the bar button color; otherwise the plain
            // drawable is used.
            if (schema.hasTint())
                item.icon = VIPViewUtils.getTintedDrawable(context, R.drawable.g, schema.getBarButtonColor(context))
            else
                item.setIcon(R.drawable.g)

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        return true
    }

    override fun onOptionsItemSelected(item : MenuItem) : Boolean {
        return when (item.itemId) {
            // 1103 is the id given to the close item in onCreateOptionsMenu.
            1103 -> {
                finishScreen()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Ignoring back while the commit is in flight keeps the activity alive until the callback
        // can update it.
        if (busy)
            return

        super.onBackPressed()
    }

    private val callback = object : NetworkQueue.NetworkQueueCallback {

        override fun onError(error : Exception) {

            // State fields are written on whatever thread calls the callback; views are touched
            // only inside the runnable posted to the main thread.
            busy = false
            errorMessage = error.message

            AppExecutors.getInstance().mainThread.execute(object : Runnable {
                override fun run () {
                    context.title = context.resources.getString(R.string.F)
                    // With busy now false this sets four rows, so the label row appears and shows
                    // errorMessage.
                    adapter.updateItemCount()
                    adapter.notifyDataSetChanged()
                    context.invalidateOptionsMenu()
                }
            })
        }

        override fun onSuccess() {
            busy = false

            // A success with committedDepositId 0 counts as not submitted. It shows the failure
            // title, and the deposit is kept.
            if (model.getCommittedDepositId() != 0L)
            {
                submitted = true
                // The id, disposition and message are copied here so the adapter can bind them
                // later without querying the model again.
                depositId = model.getCommittedDepositId()
                status = model.getDepositDisposition()
                note = model.getDepositDispositionMessage()
            }

            AppExecutors.getInstance().mainThread.execute(object : Runnable {
                override fun run() {
                    if (submitted) {
                        context.title = context.resources.getString(R.string.n0)
                        // The deposit is deleted only after a commit that returned an id, and
                        // RESULT_FIRST_USER tells the caller this happened.
                        model.deleteDeposit(deposit!!)
                        setResult(Activity.RESULT_FIRST_USER)
                    } else {
                        context.title = context.resources.getString(R.string.F)
                    }

                    adapter.updateItemCount()
                    adapter.notifyDataSetChanged()
                    context.invalidateOptionsMenu()
                }
            })
        }
    }

    private fun finishScreen() {
        finish()
    }

    private inner class SubmitListAdapter(context : Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * View type codes are 0 to 3, with the spinner row using 0.
         */
        private var spinnerViewType : Int = 0
        private val labelViewType : Int
        private val buttonViewType: Int
        private val footerViewType: Int
        private var itemCount: Int = 0

        init {
            labelViewType = 1
            buttonViewType = 2
            footerViewType = 3

            updateItemCount()
        }

        override fun getItemCount() : Int {
            return itemCount
        }

        /**
         * The footer test comes first so the last row is always the footer: with two rows,
         * position 1 is the footer, not the label; with four, positions 0 to 3 are spinner, label,
         * button and footer, so -1 is never returned.
         */
        override fun getItemViewType(position : Int) : Int {
            return when {
                position == itemCount - 1 -> footerViewType
                position == 0 -> spinnerViewType
                position == 1 -> labelViewType
                position == 2 -> buttonViewType
                else -> -1
            }
        }

        fun updateItemCount() {
            // Must run before notifyDataSetChanged whenever busy changes; otherwise getItemCount
            // reports the old size.
            itemCount = if (busy) 2 else 4
        }

        override fun onBindViewHolder(holder : RecyclerView.ViewHolder, position : Int) {
            if (holder is ViewHolderSpinnerImageLabel) {
                // While busy, the spinner row shows the progress bar and the same string as the
                // screen title.
                if (busy) {
                    holder.progressBar.visibility = View.VISIBLE
                    holder.imageView.visibility = View.INVISIBLE
                    val boldString = SpannableString(context.resources.getString(R.string.o0))
                    val startIndex = 0
                    boldString.setSpan(StyleSpan(Typeface.BOLD), startIndex, boldString.length, 0)
                    holder.textView.text = boldString
                } else {
                    holder.progressBar.visibility = View.INVISIBLE
                    holder.imageView.visibility = View.VISIBLE

                    var boldString : SpannableString?

                    if (submitted) {
                        // The disposition is compared ignoring case; a null status or any other
                        // text matches neither branch.
                        if (status.equals("Accepted", ignoreCase = true)) {
                            holder.imageView.setImageDrawable(VIPViewUtils.getTintedDrawable(context, R.drawable.f, UISchema.instance.getSuccessColor(context)))
                            VIPViewUtils.animateRotateAndScale(holder.imageView, 0f, 1f)
                            boldString = SpannableString(resources.getString(R.string.A))
                        } else if (status.equals("Held for Review", ignoreCase = true)) {
                            holder.imageView.setImageDrawable(VIPViewUtils.getTintedDrawable(context, R.drawable.x, UISchema.instance.getWarningColor(context)))
                            VIPViewUtils.animateRotateAndScale(holder.imageView, 0f, 1f)
                            boldString = SpannableString(resources.getString(R.string.C))
                        } else {
                            // For other dispositions no drawable or text is set, so the row keeps
                            // whatever the view already held.
                            boldString = null
                        }

                        if (boldString != null) {

                            val startIndex = 0
                            boldString.setSpan(StyleSpan(Typeface.BOLD), startIndex, boldString!!.length, 0)
                            holder.textView.text = boldString
                        }
                    } else {
                        // This branch covers both onError and a success whose committed id was 0.
                        holder.imageView.setImageDrawable(VIPViewUtils.getTintedDrawable(context, R.drawable.y, UISchema.instance.getErrorColor(context)))
                        boldString = SpannableString(context.resources.getString(R.string.F))
                        val startIndex = 0
                        boldString.setSpan(StyleSpan(Typeface.BOLD), startIndex, boldString.length, 0)
                        holder.textView.text = boldString
                    }
                }
            } else if (holder is VIPViewHolder.ViewHolderLabel) {
                holder.labelView!!.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

                if (this@DepositSubmitActivity.submitted) {
                    val messageFormat = "<p>Deposit reference #%d</p>"
                    // Locale.US fixes the digit format whatever the device locale; depositId 12345
                    // gives "<p>Deposit reference #12345</p>", followed by the note in its own
                    // paragraph.
                    val message = String.format(Locale.US, messageFormat, depositId)
                    val noteStart = "<p>"
                    val noteEnd = "</p>"
                    val noteText = note
                    val htmlText = message + noteStart + noteText + noteEnd
                    holder.labelView!!.text = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else {

                    val sb = StringBuilder()

                    // When errorMessage is null, for example after a success with id 0, the label
                    // is empty.
                    if (errorMessage != null) {
                        sb.append(String.format("&#8226; %s<br/>", errorMessage))
                    }
                    holder.labelView!!.text = HtmlCompat.fromHtml(sb.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            }

            // Button rows exist only when not busy, so this close action is available only after
            // the commit ends.
            if (holder is VIPViewHolder.ViewHolderButton) {
                holder.button.isEnabled = true
                holder.button.setOnClickListener (View.OnClickListener { onButtonClick(this@DepositSubmitActivity, it) })
            }
        }

        override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : RecyclerView.ViewHolder {
            val v : View
            val holder : RecyclerView.ViewHolder

            if (viewType == spinnerViewType) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.y, parent, false)
                // The spinner row gets a null click handler, so tapping it does nothing.
                holder = ViewHolderSpinnerImageLabel(v, null)
            } else if (viewType == labelViewType) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.z, parent, false)
                holder = VIPViewHolder.ViewHolderLabel(v)
            } else if (viewType == buttonViewType) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.o, parent, false)
                holder = VIPViewHolder.ViewHolderButton(v)
            } else if (viewType == footerViewType) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.u, parent, false)
                holder = VIPViewHolder.ViewHolderFooterLogos(v)
            } else {
                // The two row counts used here never produce a type outside 0 to 3, so this branch
                // is not reached.
                throw IllegalArgumentException("unexpected viewType: " + viewType)
            }

            return holder
        }

        private fun onButtonClick(activity : DepositSubmitActivity, v : View) {
            activity.finishScreen()
        }
    }

    /**
     * Holds the progress bar, image and text of the status row; onBindViewHolder switches between
     * spinner and image by visibility.
     */
    private class ViewHolderSpinnerImageLabel(l : View, mListener : VIPViewHolder.IViewHolderClickHandler?) : RecyclerView.ViewHolder(l), View.OnClickListener {
        private val clickHandler : VIPViewHolder.IViewHolderClickHandler? = mListener
        internal val progressBar : ProgressBar
        internal val imageView : ImageView
        internal val textView : TextView

        init {
            progressBar = l.findViewById(R.id.t0)
            imageView = l.findViewById(R.id.Q)
            textView = l.findViewById(R.id.D0)
            l.setOnClickListener(this)
        }

        /**
         * The tap is forwarded with the adapter position only when a handler was supplied; in this
         * file the holder is always created with null.
         */
        override fun onClick(v : View) {
            if (clickHandler != null) {
                clickHandler!!.onItemClick(v, adapterPosition)
            }
        }
    }

}
