package com.alvetec.rdcframework.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.dialogs.WorkingDialog
import com.alvetec.rdcframework.model.DepositHistory
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.utility.EventManager
import com.alvetec.rdcframework.viewmodel.DepositHistoryViewModel
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewHolder
import com.alvetec.rdcframework.views.VIPViewUtils
import org.json.JSONObject
import java.io.File

/**
 * <p>This class displays the user's deposit history.</p>
 */
class DepositHistoryActivity : AppCompatActivity() {
    protected lateinit var schema: UISchema
    protected lateinit var context: DepositHistoryActivity
    protected lateinit var recyclerView: RecyclerView
    private var emptyView: AppCompatTextView? = null
    private lateinit var depositAdapter: DepositHistoryListAdapter
    private lateinit var historyViewModel: DepositHistoryViewModel
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * <p>This method is the main entry point for the activity. It initializes most of the member
     * variables and starts observing the deposit history.</p>
     * @param savedInstanceState if the activity has been destroyed and recreated, this is the state
     * preserved by the activity system.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        context = this
        super.onCreate(savedInstanceState)
        DepositModel.registerActivity(this)
        schema = UISchema.instance
        if (schema.themeResId > 0) {
            // setTheme has to run before setContentView so the inflated layout picks up the theme.
            setTheme(schema.themeResId)
        }
        setContentView(R.layout.e)
        val toolbar = findViewById<View>(R.id.G0) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
        VIPViewUtils.styleToolbar(this, toolbar)
        context.title = context.resources.getString(R.string.q)
        emptyView = findViewById<View>(R.id.a0) as AppCompatTextView
        val tv = emptyView
        if (tv != null) {
            tv.setTextColor(schema.getHintColor(context))
            VIPViewUtils.setTextViewTypeface(tv, schema.titleTypeface)
        }
        recyclerView = findViewById<View>(R.id.k0) as RecyclerView
        recyclerView.setLayoutManager(LinearLayoutManager(context))
        if (schema.showDividers) {
            recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
        // The adapter's init calls updateItemCount, which writes to emptyView. It has to be
        // created after emptyView is looked up, or the initial message is skipped.
        depositAdapter = DepositHistoryListAdapter(this)
        recyclerView.setAdapter(depositAdapter)
        historyViewModel = ViewModelProvider(this)[DepositHistoryViewModel::class.java]
        historyViewModel.getHistory().observe(this, object : Observer<List<DepositHistory>> {
            override fun onChanged(depositHistory: List<DepositHistory>) {
                depositAdapter.notifyDataSetChanged()
                depositAdapter.updateDeposits(depositHistory)
            }
        })
        val swipeHandler = SwipeToDeleteCallback(depositAdapter, getApplicationContext())
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        swipeRefreshLayout = findViewById<View>(R.id.A0) as SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeColors(schema.getHighlightColor(context))
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(schema.getPrimaryColor(context))
        swipeRefreshLayout.setOnRefreshListener {
            historyViewModel.fetchHistory(swipeRefreshLayout)
        }
    }

    //region Nested Classes
    /**
     * <p>A swipe listener for the transaction items that removes the transaction and provides
     * the user an option to undo the deletion.</p>
     */
    private inner class SwipeToDeleteCallback(
        private val adapter: DepositHistoryListAdapter,
        private val context: Context
    ) :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        private var swipeTop = 0
        private var swipeBottom = 0
        private var swipeLeft = 0
        private var swipeRight = 0
        private var iconTop = 0
        private var iconBottom = 0
        private var iconLeft = 0
        private var iconRight = 0
        private var iconInset = 0
        private val swipeThreshold = 75
        private val iconSize = 75
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            return false
        }

        override fun onSwiped(
            viewHolder: RecyclerView.ViewHolder,
            direction: Int
        ) {
            adapter.showDeleteSnackbar(viewHolder, viewHolder.getBindingAdapterPosition())
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder
        ): Int {
            val position = viewHolder.adapterPosition
            var swipeFlags: Int = 0
            // Only deposits held for review can be swiped, and only while no undo is pending
            if (!adapter.isUndoPending() && adapter.getItemViewType(position) == (adapter.getHeldViewType())) {
                swipeFlags =
                    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            }
            return makeMovementFlags(0, swipeFlags)
        }

        /**
         * Returns the area of the row that has been uncovered by the swipe.
         */
        fun getSwipeRect(swipeDir: Int, dX: Float, item: RecyclerView.ViewHolder): Rect {
            swipeTop = item.itemView.top
            swipeBottom = item.itemView.bottom
            if (swipeDir == ItemTouchHelper.RIGHT) {
                swipeLeft = item.itemView.left
                swipeRight = dX.toInt()
            } else {
                // dX is negative on a left swipe, so the strip starts dX pixels in from the right
                // edge. Example: right 1080 and dX -200 give 880..1080.
                swipeLeft = item.itemView.right + dX.toInt()
                swipeRight = item.itemView.right
            }
            return Rect(swipeLeft, swipeTop, swipeRight, swipeBottom)
        }

        /**
         * Returns the bounds of the trash icon drawn inside the uncovered area.
         */
        fun getIconRect(redRect: Rect, swipeDir: Int): Rect {
            // Centres a 75 px icon vertically. Example: a 175 px row gives 175/2 - 75/2 = 87 - 37
            // = 50, so the icon spans top+50..bottom-50, which is 75 px. The same inset is used
            // horizontally.
            iconInset = redRect.height() / 2 - iconSize / 2
            iconTop = redRect.top + iconInset
            iconBottom = redRect.bottom - iconInset
            iconLeft = redRect.left + iconInset
            iconRight = redRect.right - iconInset
            if (swipeDir == ItemTouchHelper.RIGHT) {
                // Right swipe example: row at x 0, inset 50. Past x 175 the icon is pinned at
                // 50..125 (75 wide). Before that it spans 50..right-50, so it only gains width
                // once right passes 100. The pinned value is an absolute x, not an offset from
                // redRect.left.
                iconRight = if (redRect.right > iconLeft + swipeThreshold + iconInset) swipeThreshold + iconInset else iconRight
            } else {
                // Left swipe example: right edge 1080 and inset 50 give iconRight 1030. Once the
                // strip's left edge is below 905 the icon is pinned at 955..1030 (75 wide). Before
                // that it spans left+50..1030 and stays empty until left drops under 980.
                iconLeft = if (redRect.left < iconRight - swipeThreshold - iconInset) iconRight - swipeThreshold else iconLeft
            }
            return Rect(iconLeft, iconTop, iconRight, iconBottom)
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            // dX of exactly 0 is treated as a left swipe. That gives a zero-width strip and an
            // icon rect with no width, so nothing visible is drawn.
            val swipeDir = if (dX > 0) ItemTouchHelper.RIGHT else ItemTouchHelper.LEFT
            val redPaint = Paint()
            redPaint.setColor(schema.getBadgeBackgroundColor(context))
            val trash = VIPViewUtils.getTintedDrawable(context, R.drawable.i, schema.getBadgeTextColor(context))
            val backImageRect = getSwipeRect(swipeDir, dX, viewHolder)
            c.drawRect(backImageRect, redPaint)
            trash.bounds = getIconRect(backImageRect, swipeDir)
            // Early in a swipe the uncovered strip is narrower than twice the inset, so the icon
            // rect has no width or is inverted. Drawing is skipped until it has positive size.
            if (trash.bounds.width() > 0 && trash.bounds.height() > 0) {
                trash.draw(c)
            }
        }
    }

    /**
     * <p>This inner class is responsible for controlling the elements in an individual transaction
     * row. It is also responsible for responding to click events from the user.</p>
     */
    private inner class ViewHolderDepositHistory(l: View, private val clickHandler: VIPViewHolder.IViewHolderClickHandler?) :
        RecyclerView.ViewHolder(l), View.OnClickListener {
        private val iconView: ImageView
        private val titleView: AppCompatTextView
        private val dateView: AppCompatTextView
        private val detailView: AppCompatTextView
        private val countView: AppCompatTextView

        /**
         * <p>Assign UI elements to member variables, change the UI elements to use the schema,
         * and set the click listener.</p>
         * @param l the view representing a transaction row
         * @param clickHandler the click listener for the activity
         */
        init {
            l.setOnClickListener(this)
            val schema = UISchema.instance
            this.iconView = itemView.findViewById<View>(R.id.Q) as ImageView
            this.titleView = itemView.findViewById<View>(R.id.D0) as AppCompatTextView
            this.dateView = itemView.findViewById<View>(R.id.H0) as AppCompatTextView
            this.detailView = itemView.findViewById<View>(R.id.F0) as AppCompatTextView
            this.countView = itemView.findViewById<View>(R.id.I0) as AppCompatTextView
            VIPViewUtils.setTextViewTypeface(titleView, schema.titleTypeface)
            VIPViewUtils.setTextViewTypeface(dateView, schema.titleTypeface)
            VIPViewUtils.setTextViewTypeface(detailView, schema.subtitleTypeface)
            VIPViewUtils.setTextViewTypeface(countView, schema.subtitleTypeface)
            titleView.setTextColor(schema.getTextPrimaryColor(l.getContext()))
            dateView.setTextColor(schema.getTextPrimaryColor(l.getContext()))
            detailView.setTextColor(schema.getHintColor(l.getContext()))
            countView.setTextColor(schema.getHintColor(l.getContext()))
        }

        /**
         * <p>This method sets the UI elements based on the information contained in the deposit
         * history item.</p>
         * @param history the deposit history information to load into the row
         */
        fun bind(history: DepositHistory) {
            val context: DepositHistoryActivity = this@DepositHistoryActivity
            // Titles are matched ignoring case, but the icon below is matched on exact strings.
            if (history.depositStatus.equals("Accepted", ignoreCase = true)) {
                titleView.text =
                    context.context.resources.getString(R.string.A) + " #" + history.depositId
            } else if (history.depositStatus.equals("Held for Review", ignoreCase = true)) {
                titleView.text =
                    context.context.resources.getString(R.string.C) + " #" + history.depositId
            } else if (history.depositStatus.equals("Deleted", ignoreCase = true)) {
                titleView.text =
                    context.context.resources.getString(R.string.B) + " #" + history.depositId
            }
            detailView.text =
                String.format(context.context.resources.getString(R.string.x0), history.releaseTimestamp)
            dateView.text = context.schema.currencyFormat.format(history.amount)
            // itemCount both selects the plural form and fills the number in the text.
            countView.text = context.resources.getQuantityString(
                R.plurals.e,
                history.itemCount, history.itemCount
            )
            when (history.depositStatus) {
                "Accepted" -> iconView.setImageDrawable(
                    VIPViewUtils.getTintedDrawable(
                        context.context,
                        R.drawable.a, context.schema.getSuccessColor(context.context)
                    )
                )
                "Held for Review" -> iconView.setImageDrawable(
                    VIPViewUtils.getTintedDrawable(
                        context.context,
                        R.drawable.x, context.schema.getWarningColor(context.context)
                    )
                )
                "Deleted" -> {
                    iconView.setImageDrawable(
                        VIPViewUtils.getTintedDrawable(
                            context.context,
                            R.drawable.i, context.schema.getErrorColor(context.context)
                        )
                    )
                    // Deleted rows show no count. Every bind sets the count again first, so a
                    // recycled holder does not keep this blank.
                    countView.text = ""
                }
            }
        }

        /**
         * <p>This method processes a click event for the deposit history row.</p>
         * @param v the view that was clicked
         */
        override fun onClick(v: View) {
            if (clickHandler != null) {
                EventManager.sendEvent(EventManager.RDCUserEvents.viewHistoryItem)
                clickHandler.onItemClick(v, adapterPosition)
            }
        }
    }

    /**
     * The class responsible for controlling the recycler view of the deposit history list.
     */
    inner class DepositHistoryListAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var deposits: ArrayList<DepositHistory>?
        private var itemCount = 0
        private var undoPending = false
        private val acceptedViewType = 0
        private val heldViewType = 1
        private val deletedViewType = 2
        private val footerViewType = 3

        /**
         * The constructor for the DepositHistoryListAdapter
         * @param context the context the adapter is created for
         */
        init {
            deposits = null
            updateItemCount()
        }

        /**
         * Keeps the item count correct based on the size of the arraylist.
         */
        private fun updateItemCount() {
            // A null list means no history has arrived yet and shows string X. An empty list that
            // has arrived shows string W instead.
            if (deposits == null) {
                if (emptyView != null) {
                    emptyView!!.setText(context.resources.getString(R.string.X))
                }
                if (emptyView != null) {
                    emptyView!!.setVisibility(View.VISIBLE)
                }
                itemCount = 0
                return
            }
            itemCount = deposits!!.size


            if (emptyView != null) {
                if (itemCount == 0) {
                    emptyView!!.setText(context.resources.getString(R.string.W))
                    emptyView!!.setVisibility(View.VISIBLE)
                } else {
                    emptyView!!.setVisibility(View.GONE)
                }
            }

            // add extra 1 spot for the footer
            if (itemCount > 0) {
                itemCount += 1
            }
        }

        /**
         * The method responsible for returning the number of rows in the list.
         * @return the number of rows, including the footer
         */
        override fun getItemCount(): Int {
            return itemCount
        }

        /**
         * Returns the viewType integer based on the type of item in the list.
         * @param position the position of the item in the arraylist
         * @return the viewType integer
         */
        override fun getItemViewType(position: Int): Int {
            // If this is the last position, make the type the footer to
            // show the logos.
            if (position == itemCount - 1) return footerViewType
            when (deposits!![position].depositStatus) {
                "Accepted" -> return acceptedViewType
                "Held for Review" -> return heldViewType
                "Deleted" -> return deletedViewType
            }
            // Any deposit status other than the three exact strings yields -1, which
            // onCreateViewHolder rejects with IllegalArgumentException.
            return -1
        }

        /**
         * Deletes the specified item from the arraylist.
         * @param position the position of the item in the arraylist
         */
        fun removeItem(position: Int) {
            EventManager.sendEvent(EventManager.RDCUserEvents.deleteHistoryItem)
            if (position >= (deposits?.size ?: 0)) return
            deposits?.removeAt(position)
            val model = DepositModel.getInstance()
            // A missing pendingCount value is treated as 0 before the decrement.
            val pendingCount = model.getPendingCount().value ?: 0

            model.getPendingCount().postValue(pendingCount - 1)
            // The count is recomputed before notifying, so getItemCount already matches the list
            // when RecyclerView asks.
            updateItemCount()
            // If the list is now empty, redraw the whole list
            if ((deposits?.size ?: 0) > 0) notifyItemRemoved(position)
            else notifyDataSetChanged()
        }

        /**
         * <p>This method fetches the deposit PDF report for the transaction and opens it in a
         * viewer.</p>
         * @param deposit the deposit to fetch the report for
         */
        fun getDepositReport(deposit: DepositHistory) {
            WorkingDialog.show(context, getString(R.string.X))
            val exitRunnable = Runnable {
                WorkingDialog.dismiss()
            }
            NetworkQueue.getOrCreate().sendDepositReport(
                deposit.depositId,
                deposit.depositStatus,
                object : NetworkQueue.NetworkQueueCallbackWithResults {
                    override fun onSuccess(`object`: JSONObject) {
                        // The dialog is dismissed through the main-thread executor whatever thread
                        // delivers this callback, and before the PDF download starts.
                        AppExecutors.getInstance().mainThread.execute(exitRunnable)
                        try {
                            // A response without "URL" throws JSONException. It is caught below
                            // and only printed, with no message shown.
                            val s = `object`.getString("URL")
                            NetworkQueue.getOrCreate().fetchPdf(s,
                                object : NetworkQueue.NetworkQueueCallbackWithFile {
                                    override fun onSuccess(file: File) {
                                        try {
                                            val photoURI = FileProvider.getUriForFile(
                                                context,
                                                String.format(
                                                    "%s.RDCFileProvider",
                                                    context.packageName
                                                ), file
                                            )
                                            val intent = Intent(Intent.ACTION_VIEW)
                                            intent.setDataAndType(photoURI, "application/pdf")
                                            // The read grant lets the receiving viewer open the
                                            // content URI without file access of its own.
                                            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            startActivity(intent)
                                        } catch (e: ActivityNotFoundException) {
                                            AppExecutors.getInstance().mainThread.execute({
                                                Toast.makeText(
                                                    context,
                                                    getString(R.string.b0),
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            })
                                        }
                                    }

                                    override fun onError(ex: Exception) {
                                        VIPViewUtils.createAlertDialogOnMainThread(
                                            context,
                                            "", ex.message
                                        )
                                    }
                                })
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }

                    override fun onError(ex: Exception) {
                        // The dialog is closed on the error path as well, so it never stays up
                        // after a failed request.
                        AppExecutors.getInstance().mainThread.execute(exitRunnable)
                        Log.w("RDCFramework", ex.toString())
                        VIPViewUtils.createAlertDialogOnMainThread(context, "", ex.message)
                    }
                })
        }

        /**
         * The method responsible for instantiating one of the view holders based on the viewType.
         * @param parent the viewgroup that the view is sitting in
         * @param viewType the viewType for this holder
         * @return the instantiated viewHolder
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            when (viewType) {
                heldViewType, acceptedViewType, deletedViewType -> {
                    val l: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.r, parent, false)
                    viewHolder = ViewHolderDepositHistory(l, object : VIPViewHolder.IViewHolderClickHandler {
                        override fun onItemClick(caller: View?, position: Int) {
                            if (position == RecyclerView.NO_POSITION) return
                            // Ignore any click events that happen when the list is empty
                            if (position == 0 && deposits!!.size == 0) return
                            val deposit = deposits!![position]
                            getDepositReport(deposit)
                        }
                    })
                }
                footerViewType -> {
                    val l: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.u, parent, false)
                    viewHolder = VIPViewHolder.ViewHolderFooterLogos(l)
                }
                else -> throw IllegalArgumentException("unexpected viewType: $viewType")
            }
            return viewHolder
        }

        /**
         * The method responsible for binding the viewHolder to a specific row in the recyclerView.
         * @param viewHolderParent the viewHolder used by the recyclerview
         * @param position the position of the row in the recyclerview
         */
        override fun onBindViewHolder(viewHolderParent: RecyclerView.ViewHolder, position: Int) {
            // Make sure the ViewHolder is actually for deposits or it will cause error
            if (viewHolderParent is ViewHolderDepositHistory) {
                val viewHolder: ViewHolderDepositHistory = viewHolderParent
                try {
                    val deposit = deposits!![position]
                    viewHolder.bind(deposit)

                    // Clear any old listener to prevent recycling issues
                    viewHolder.itemView.setOnLongClickListener(null)

                    // Only held deposits get the long-press menu. Its delete action uses the same
                    // snackbar flow as a swipe.
                    if (deposit.depositStatus == "Held for Review") {
                        viewHolder.itemView.setOnLongClickListener { view ->
                            val menu = PopupMenu(context, view)
                            menu.getMenuInflater().inflate(R.menu.a, menu.getMenu())
                            menu.setOnMenuItemClickListener { _ ->
                                showDeleteSnackbar(viewHolder, viewHolder.getBindingAdapterPosition())
                                false
                            }
                            menu.show()
                            true
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Returns the view type used for deposits held for review.
         * @return the held for review view type
         */
        fun getHeldViewType(): Int {
            return heldViewType
        }

        /**
         * Inserts the specified item into the arraylist.
         * @param position the position of the item in the arraylist
         * @param item the item to insert
         */
        fun insertItem(position: Int, item: DepositHistory) {
            if (deposits != null) deposits!!.add(position, item)

            val model = DepositModel.getInstance()
            // pendingCount must already hold a value, or the !! throws.
            model.getPendingCount().postValue(model.getPendingCount().value!! + 1)
            updateItemCount()
            // If this is the only item, redraw the list in case the footer needs to show
            if (deposits?.size == 1) notifyDataSetChanged()
            else notifyItemInserted(position)
        }

        /**
         * <p>Getter for whether or not the list item is in the process of being deleted.</p>
         * @return true if an item is being deleted and false if no item is being deleted
         */
        fun isUndoPending(): Boolean {
            return undoPending
        }

        /**
         * Displays the delete snackbar after a deposit is swiped left or right.
         * @param holder the viewHolder associated with the item to delete
         * @param position the position of the item to delete in the arraylist
         */
        fun showDeleteSnackbar(holder: RecyclerView.ViewHolder, position: Int) {
            // One-element array used as a mutable flag shared by the undo click and the delayed
            // task.
            val deleteCancel = booleanArrayOf(false)
            // The item is read before removeItem runs so that undo can put the same object back at
            // the same position.
            val item = depositAdapter.deposits!![position]
            val account = DepositModel.getInstance().getSelectedAccountLiveData().value
            val snackBar = Snackbar.make(
                holder.itemView,
                context.resources.getString(R.string.p), 4000
            )
            snackBar.setAction(
                context.resources.getString(R.string.A0),
                View.OnClickListener { view ->
                    EventManager.sendEvent(EventManager.RDCUserEvents.deleteUndoHistoryItem)
                    deleteCancel[0] = true
                    if (account != null) {
                        insertItem(position, item)
                        recyclerView.scrollToPosition(position)
                    }
                })
            snackBar.addCallback(object : Snackbar.Callback() {
                override fun onShown(sb: Snackbar) {
                    // Raises the flag the swipe callback checks, so no other row can be swiped
                    // until it is cleared below.
                    setUndoPending(true)
                    super.onShown(sb)
                }

                override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                    setUndoPending(false)
                    super.onDismissed(transientBottomBar, event)
                }
            })
            snackBar.show()
            // Without a selected account the row is neither removed nor deleted on the server;
            // only the snackbar is shown.
            if (account != null) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(
                    {
                        if (!deleteCancel[0]) {
                            historyViewModel.deleteHeldDeposit(
                                account,
                                item, null
                            )
                        }
                        swipeRefreshLayout.setEnabled(true)
                    },
                    4250
                )
                // Pull-to-refresh stays off from the local removal until the delayed task has run,
                // so a reload cannot overlap the undo window.
                swipeRefreshLayout.setEnabled(false)
                removeItem(position)
            }
        }

        /**
         * <p>Setter for whether or not the list item is in the process of being deleted.</p>
         * @param inValue set to true if an item is being deleted and false when no item is deleted
         */
        fun setUndoPending(inValue: Boolean) {
            undoPending = inValue
        }

        /**
         * Replaces the shown deposits, dispatching the differences when a list is already shown.
         * @param newDeposits the new deposit history
         */
        fun updateDeposits(newDeposits: List<DepositHistory>) {
            // The first delivery has nothing to diff against, so it takes a copy and redraws
            // everything.
            if (deposits == null) {
                deposits = ArrayList(newDeposits)
                updateItemCount()
                notifyDataSetChanged()
            } else {
                // Both callbacks compare only depositId, so a row whose other fields changed under
                // the same id counts as unchanged and is not rebound.
                val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int {
                        return deposits!!.size
                    }

                    override fun getNewListSize(): Int {
                        return newDeposits.size
                    }

                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        val newItem = newDeposits[newItemPosition]
                        val oldItem = deposits!![oldItemPosition]
                        return newItem.depositId == oldItem.depositId
                    }

                    override fun areContentsTheSame(
                        oldItemPosition: Int,
                        newItemPosition: Int
                    ): Boolean {
                        val newTrx = newDeposits[newItemPosition]
                        val oldTrx = deposits!![oldItemPosition]
                        return newTrx.depositId == oldTrx.depositId
                    }
                })
                // The list and count are replaced before dispatching, so the adapter reports the
                // new size while the diff updates are applied.
                deposits = ArrayList(newDeposits)
                updateItemCount()
                result.dispatchUpdatesTo(this)
            }
        }
    } //endregion
    /**
     * <p>This method cleans up various resources as the activity is being destroyed.</p>
     */
    override fun onDestroy() {
        // Cached report PDFs are deleted when the activity goes away, so a viewer still reading
        // the URI may lose the file.
        NetworkQueue.getOrCreate().deleteCachedPdfsAsync()
        super.onDestroy()
    }

    /**
     * <p>Handles the callback that is triggered when the home (back) button is clicked on.
     * This completes the activity and takes the user to the previous view.</p>
     * @param item item is the menu object containing the id of the back button
     * @return true to display the item as the selected one
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the toolbar's home button is handled; other ids fall through as unhandled.
        if (item.getItemId() == android.R.id.home) {
            //activity completes
            finish()
            return true
        }
        return false
    }

    /**
     * <p>No menu items are inflated.</p>
     * @param menu the menu created
     * @return true to display the menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true with no items keeps the menu enabled but empty.
        return true
    }
}
