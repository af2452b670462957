/*
 * Builds the deposit screen as a RecyclerView of fixed rows and keeps it in step with
 * DepositViewModel and DepositModel through LiveData observers registered in onCreate. The deposit
 * observer hands each deposit to the adapter. The item-list observer compares each new list with
 * the previous one to open the camera, scroll to the actions row or schedule tooltips. Photo
 * capture always goes through setCaptureSide, which checks the camera feature, front-before-back
 * order and permission, then launches CameraActivity; a granted permission re-enters
 * setCaptureSide. Submitting runs submitDeposit, then an optional submit delegate, then
 * confirmAndSubmit, and ends in startDepositSubmit. The adapter stores its row view holders in
 * fragment fields, which the animation timer and tooltips read, so those fields stay null until
 * the RecyclerView has created the matching rows.
 */
package com.alvetec.rdcframework.activities

import android.Manifest
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.api.RDCDepositContinuationMethod
import com.alvetec.rdcframework.api.RDCDepositItem
import com.alvetec.rdcframework.api.RDCDepositSubmit
import com.alvetec.rdcframework.dialogs.Tooltip
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositItem.RDCImageType
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.DepositModel.RDCRegistrationStatus
import com.alvetec.rdcframework.utility.EventManager
import com.alvetec.rdcframework.viewmodel.DepositViewModel
import com.alvetec.rdcframework.views.BadgeDrawable
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewHolder
import com.alvetec.rdcframework.views.VIPViewUtils
import com.alvetec.rdcframework.views.ViewHolderDepositAccount
import com.alvetec.rdcframework.views.ViewHolderDepositActions
import com.alvetec.rdcframework.views.ViewHolderDepositItemPager
import com.alvetec.rdcframework.views.ViewHolderImageScrubber
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

/**
 *
 * Fragment that manages the main deposit interface.
 */
class DepositFragment : Fragment, DepositFragmentInterface
{
    // model
    private lateinit var model: DepositModel
    // Singleton UI settings that decide tinting, dividers, animations and the currency format used
    // in the confirm dialog.
    private lateinit var schema: UISchema
    // Last deposit emitted by the view model. It is null before the first emission or when no
    // deposit exists. submitDeposit, the animation timer and populateSubmit read it.
    private var deposit: Deposit? = null
    // Previous item list, kept only so the next emission can be compared with it. It is replaced
    // at the end of each non-null emission, or early when the member changes.
    private var depositItems: List<DepositItem>? = null
    // Created in onCreate, before any view exists, because the deposit observer can call
    // swapDeposit as soon as it is registered.
    private lateinit var adapter: DepositListAdapter
    // Scoped to this fragment by ViewModelProvider(this), so it survives configuration changes
    // together with the fragment.
    private lateinit var viewModel: DepositViewModel
 // view
    private lateinit var context: AppCompatActivity

    // Inflated in onCreateView. It anchors every snackbar and the delayed orientation restore
    // after the camera returns.
    private var rootView: FrameLayout? = null
    // The list view. The adapter reaches it through the enclosing fragment to scroll to the
    // actions row.
    private var recyclerView: RecyclerView? = null
    // Exists only between onResume, when animations are enabled, and onPause, which cancels it and
    // sets it to null.
    private var animationTimer: Timer? = null

    // item header references
    private var accountHolder: ViewHolderDepositAccount? = null
    // Assigned by the adapter when the pager row is created. The item observer, the error tooltip
    // and the animation timer do nothing with it while it is null.
    private var itemPagerHolder: ViewHolderDepositItemPager? = null
    // Assigned when the actions row is created. scrollToActions and the add-item tooltip use its
    // primaryButton, and the animation uses its secondaryButton.
    private var actionsHolder: ViewHolderDepositActions? = null
    // Holds whichever tooltip was built last. onDestroy dismisses it.
    private var tooltip: Tooltip? = null

    // Both launchers are registered in onCreate, because the Activity Result API only accepts
    // registrations before the fragment reaches STARTED.
    protected lateinit var cameraActivityResultLauncher: ActivityResultLauncher<Intent>
    protected lateinit var depositSubmitActivityResultLauncher: ActivityResultLauncher<Intent>

    // Fragments need a public no-argument constructor so the system can recreate them.
    constructor() : super()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // From here on, context in this class means this host activity, not Fragment's own
        // context. The cast throws if the host is not an AppCompatActivity.
        context = activity as AppCompatActivity

        // initialize must come before getInstance on the next line.
        DepositModel.initialize(context)

        model = DepositModel.getInstance()
        schema = UISchema.instance

        adapter = DepositListAdapter(context)

        viewModel = ViewModelProvider(this).get(
            DepositViewModel::class.java
        )

        // Each emission does three things in order: it marks deposits with id 0 as uninitialized,
        // creates a deposit when an account is selected but none exists, and stores the value and
        // passes it to the adapter.
        viewModel.getDeposit()?.observe(this, object : Observer<Deposit?>
        {
            override fun onChanged(dep: Deposit?)
            {
                if (model.isDebugLogging())
                {
                    val s1 = if (dep != null) dep.toString() else "NULL"
                    val s2 = if (dep == null) "" else dep.depositBase!!.member
                    val d = if (dep == null) 0L else dep.depositBase!!.depositId
                    val i = if (dep == null) 0 else dep.items!!.size

                    Log.d("RDCFramework", java.lang.String.format("DepositFragment: model.deposit.observe onChanged deposit=%s member=%s depositId=%d items=%d", s1, s2, d, i))
                }

                // This is a snapshot of the LiveData value, so it is null while no account is
                // selected. In that case no deposit is created.
                val account: RDCDepositAccount? = model.getSelectedAccountLiveData().value

                if ((dep != null) && (dep.depositId == 0L))
                {
                    // a deposit without an id is not initialized
                    dep.isInitialized = false
                }

                // The new deposit is not used in this pass. The field and adapter still receive
                // null here.
                if (account != null && dep == null)
                {
                    // no deposit for the account; create a new one
                    model.createDepositForSelectedAccount()

                    viewModel.postSelectedIndex(0)
                }

                // Stored before the menu is invalidated, so onCreateOptionsMenu and later submits
                // see the same deposit as the adapter.
                this@DepositFragment.deposit = dep

                // Rebuilds the options menu through onCreateOptionsMenu, so the review badge and
                // registration entry follow the current state.
                context.invalidateOptionsMenu()

                // swapDeposit decides whether the list needs a full refresh.
                adapter.swapDeposit(dep)
            }
        })

        // The checks run in a fixed order against the previous list: member change, growth,
        // back-image change on a single item, then the error tooltip. The new list is stored only
        // at the end, so every check compares against the old one.
        viewModel.getDepositItems()?.observe(this, object : Observer<List<DepositItem>?>
        {
            override fun onChanged(items: List<DepositItem>?)
            {
                if (model.isDebugLogging())
                {
                    val oldCount = if (depositItems != null) depositItems!!.size else 0
                    val newCount = if (items != null) items.size else 0

                    Log.d("RDCFramework", java.lang.String.format("DepositFragment: mViewModel.getDepositItems().observe onChanged #items %d -> %d", oldCount, newCount))
                }

                // A null emission is ignored, and the previous list is kept for the next
                // comparison.
                if (items == null)
                    return

                // Only the first element of each list is compared. An empty list on either side
                // skips the member check.
                if (depositItems != null && depositItems!!.size > 0 && items.size > 0)
                {
                    // a list for another member replaces the current one without further handling
                    val oldMember = depositItems!![0].member
                    val newMember = items[0].member

                    if (oldMember != newMember)
                    {
                        depositItems = items

                        return
                    }
                }

                // Growth is detected only when a previous list exists and the new one has more
                // than one item. For example, going from 1 to 2 items selects index 1 and opens
                // the camera. The very first emission never opens the camera.
                if(items.size > 1 && depositItems != null && items.size > depositItems!!.size)
                {
                    // new item added; set the selected index to the new item
                    viewModel.setSelectedIndex(items.size - 1)

                    // takePhotos calls setCaptureSide(true, true), so adding an item opens the
                    // camera for the front side in auto mode.
                    takePhotos()
                }

                // Applies only when the list had exactly one item before and after.
                if (depositItems != null && items.size == 1 && depositItems!!.size == 1)
                {
                    // if the item is showing both photos and has no errors,
                    // it's ready to submit
                    val new = items[0]
                    val old = depositItems!![0]

                    // A changed backHash together with both dimensions and no unflagged result
                    // marks a newly captured, clean back image.
                    if (!new.hasUnflaggedResult() && new.hasFrontDimensions() && new.hasBackDimensions() && new.backHash != old.backHash)
                    {
                        // The scroll, and the add-item tooltip it schedules, happen only while
                        // Tooltip.readPreference returns true for the add-item key.
                        if(Tooltip.readPreference(context, "settings.deposit.showAddItemTooltip"))
                            scrollToActions()
                    }
                }

                // The pager row has to exist before its badge icon can anchor the error tooltip.
                if (itemPagerHolder != null)
                {
                    // is there an error to report?
                    val selectedIndex = viewModel.getSelectedIndex().value!!.toInt()

                    // Guards against an index left over from a longer list. For example, index 2
                    // with 2 items skips the tooltip.
                    if (selectedIndex < items.size)
                    {
                        val currentItem: DepositItem = items[selectedIndex]

                        // An item with a back image and any result, flagged or not, gets the
                        // error-details tooltip.
                        if (currentItem.hasBackDimensions() && (currentItem.hasUnflaggedResult() || currentItem.hasFlaggedResult()))
                            scheduleErrorTooltip()
                    }
                }

                // Stored last, so the comparisons above always see the previous list.
                depositItems = items
            }
        })

        // The pending count only affects the badge on the review menu item, so a change only
        // rebuilds the menu.
        model.getPendingCount().observe(this, object : Observer<Int>
        {
            override fun onChanged(cnt: Int)
            {
                if (model.isDebugLogging()) { Log.d("RDCFramework", java.lang.String.format("DepositFragment: mModel.heldForReviewDepositCount.observe onChanged -> %d", cnt)) }

                // if held for review count changes -- enable/disable menu item
                context.invalidateOptionsMenu()
            }
        })

        // The result itself is ignored. setCaptureSide toggles the screen orientation before
        // launching the camera, and this callback undoes that.
        cameraActivityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), object : ActivityResultCallback<ActivityResult>
            {
                override fun onActivityResult(result: ActivityResult)
                {
                    // restore the orientation after a delay

                     if (rootView != null)
                        // The restore waits 3000 ms. If rootView is null, the orientation is not
                        // restored here.
                        rootView!!.postDelayed({ VIPViewUtils.restoreManifestOrientation(context) }, 3000)
                }
            })

        // The submit activity's result is not inspected. Every row is rebound on return, so the
        // actions row re-reads the deposit.
        depositSubmitActivityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), object : ActivityResultCallback<ActivityResult>
            {
                override fun onActivityResult(result: ActivityResult)
                {
                    // refresh the list after the deposit submit activity returns
                    adapter.notifyDataSetChanged()
                }
            })
    }

    // Runs again on every invalidateOptionsMenu. menuOrder starts at 1 and becomes 2 once the
    // review item is added, so the registration item sorts after it.
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        var menuOrder = 1

        if (model.getRegistrationStatus() == RDCRegistrationStatus.REGISTERED)
        {
            // Defaults to 0 before the pending count LiveData has a value.
            val pendingDepositCount = model.getPendingCount().value ?: 0

            // deposit review menu item
            val depositMenuItem = menu.add(0, 1101, 1, "Deposit Review")

            // Id 1101 is the one onOptionsItemSelected maps to openHistory.
            depositMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // With a custom action view, taps on the view do not reach onOptionsItemSelected, so
            // the click listener below calls openHistory directly.
            depositMenuItem.setActionView(R.layout.n)

            val badgeView = depositMenuItem.actionView

            if (badgeView != null)
            {
                val badgeImage = badgeView.findViewById<ImageView>(R.id.i)
                badgeImage.contentDescription = getResources().getString(R.string.q)
                val b: Bitmap
                // The bitmap is drawn in the bar button color when the schema has a tint, and in
                // the bar label color otherwise.
                if (schema.hasTint())
                {
                    // enabled
                    b = VIPViewUtils.createBitmapFromDrawable(context, R.drawable.p, schema.getBarButtonColor(context))
                }
                else
                {
                    // disabled
                    b = VIPViewUtils.createBitmapFromDrawable(context, R.drawable.p, schema.getBarLabelColor(context))
                }
                val resources = context.getResources()
                // Draws the icon bitmap with the pending count as its badge.
                val badgeDrawable = BadgeDrawable(context, resources, b, pendingDepositCount)

                badgeImage.setImageDrawable(badgeDrawable)
                badgeView.setOnClickListener(
                    object : View.OnClickListener
                    {
                        override fun onClick(view: View?)
                        {
                            openHistory()
                        }
                    })
            }

            // Only changes the order of the registration item added below.
            menuOrder++
        }
        else
        {
            // hide the menu item
            menu.removeItem(1101)
        }

        // findItem prevents a second copy of item 1102 when the menu is rebuilt. The menu item
        // string comes from R.string.y.
        if (model.getRegistrationStatus() == RDCRegistrationStatus.REGISTERED)
        {
            // registration menu item
            if (menu.findItem(1102) == null)
                menu.add(
                    0,
                    1102,
                    menuOrder,
                    getResources().getString(R.string.y)
                ).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER
                )
        }


        return
    }

    // Each created view registers the receiver again. onDestroyView unregisters it, so the two
    // calls stay paired across view recreation.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.m, container, false) as FrameLayout

        val filter = IntentFilter("com.alvetec.deposit.RegQueryComplete")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(context, depositRegQueryReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        recyclerView = rootView?.findViewById(R.id.i0)
        recyclerView?.setLayoutManager(LinearLayoutManager(context))

        // Dividers are added only when the schema enables them.
        if (schema.showDividers)
            recyclerView?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        recyclerView?.setAdapter(adapter)

        // Without this call the fragment's onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true)

        return rootView
    }

    override fun onDestroy()
    {
        if (tooltip != null)
            tooltip!!.dismiss()

        super.onDestroy()
    }

    // Matches the registration in onCreateView. Unregistering a receiver that was never registered
    // throws.
    override fun onDestroyView()
    {
        context.unregisterReceiver(depositRegQueryReceiver)

        super.onDestroyView()
    }

    // 1101 and 1102 are the ids added in onCreateOptionsMenu.
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.getItemId())
        {
            1101 ->
            {
                openHistory()

                return true
            }

            1102 ->
            {
                openRegistration()

                return true
            }

            else ->
                return super.onOptionsItemSelected(item)
        }
    }

    // Stops the nudge animation while the fragment is not visible. onResume creates a new timer.
    override fun onPause()
    {
        if (animationTimer != null)
        {
            animationTimer!!.cancel()
            animationTimer = null
        }

        super.onPause()
    }

    // Request codes 100 and 101 come from setCaptureSide for the front and back sides. The front
    // side resumes with the autoMode stored before the request, while the back side always uses
    // manual mode. Any other grant result, including the empty arrays of a cancelled request,
    // shows the denial snackbar.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray)
    {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            when (requestCode)
            {
                100 ->
                    setCaptureSide(true, autoMode)

                101 ->
                    setCaptureSide(false, false)
            }
        }
        else
        {
            // permission denied; show explanation
            if (rootView != null)
            {
                // The action button only dismisses the snackbar.
                val snackbar = Snackbar.make(rootView!!, context.getString(R.string.a0), Snackbar.LENGTH_LONG)

                snackbar.setAction(
                    context.getResources().getString(R.string.d0),
                    object : View.OnClickListener
                    {
                        override fun onClick(view: View?)
                        {
                            snackbar.dismiss()
                        }
                    }).show()
            }
        }

        return
    }

    // The timer fires at once and then every 10000 ms. TimerTask runs on a background thread, so
    // each tick posts its work to the main thread before touching views.
    override fun onResume()
    {
        if (schema.showAnimations)
        {
            animationTimer = Timer()
            animationTimer!!.scheduleAtFixedRate(
                object : TimerTask()
                {
                    override fun run()
                    {
                        AppExecutors.getInstance().mainThread.execute(
                            Runnable {
                                var viewToAnimate: View? = null

                                // With no deposit, the account spinner is nudged to prompt for an
                                // account.
                                if (deposit == null)
                                {
                                    if (accountHolder != null)
                                        viewToAnimate = accountHolder!!.spinner
                                }
                                else
                                {
                                    val currentItem = viewModel.currentItem
                                    val currentPage = if (itemPagerHolder != null) itemPagerHolder!!.currentItem else null

                                    if (currentPage == null || currentItem == null)
                                    {
                                        // The checks below pick one view in order: the take-photo
                                        // button while there are no photos, the image button once
                                        // only the front exists, the amount field when both sides
                                        // exist and the amount is 0.0, and finally the secondary
                                        // action button when the deposit can be submitted. Each
                                        // choice also requires its control to be enabled.
                                        return@Runnable
                                    }
                                    else if (!currentItem.hasFrontDimensions() && !currentItem.hasBackDimensions() && currentPage.takePhotoButton.isEnabled())
                                    {
                                        viewToAnimate = currentPage.takePhotoButton
                                    }
                                    else if (currentItem.hasFrontDimensions() && !currentItem.hasBackDimensions() && currentPage.backImage.isEnabled())
                                    {
                                        viewToAnimate = currentPage.imageButton
                                    }
                                    else if (currentItem.hasFrontDimensions() && currentItem.hasBackDimensions() && currentItem.amount == 0.0 && currentPage.amountEdit.isEnabled())
                                    {
                                        viewToAnimate = currentPage.amountEdit
                                    }
                                    else if (deposit!!.canSubmit() && actionsHolder != null)
                                    {
                                        // no more items and ready to submit
                                      viewToAnimate = actionsHolder!!.secondaryButton
                                    }
                                }

                                if (viewToAnimate != null)
                                {
                                    // The offsets shrink from 5 to 0, so the view shakes
                                    // vertically and settles back in place over 600 ms.
                                    val vibrateAnimation = ObjectAnimator.ofFloat(viewToAnimate, "translationY", -5f, 5f, -2.5f, 2.5f, -1.25f, 1.25f, 0f)
                                    vibrateAnimation.setDuration(600).start()
                                }
                            }
                        )
                    }
                },
                0, 10000)
        }
        // Locks on the class object, as the broadcast receiver does, so the shared prompt flag is
        // checked and set atomically. The flag is never reset, so the prompt opens at most once
        // per process.
        synchronized(DepositFragment::class.java)
        {
            if (model.getRegistrationStatus() == RDCRegistrationStatus.UNREGISTERED && !mRegistrationPromptShown)
            {
                mRegistrationPromptShown = true

                openRegistration()
            }
        }

        super.onResume()
    }

    // rootView is set by onCreateView, which runs before onStart, so the !! holds here.
    override fun onStart()
    {
        super.onStart()

        // check to see if the device has a camera
        val hasCameraFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)

        // The snackbar is indefinite because nothing in this fragment can capture without a
        // camera.
        if (!hasCameraFeature)
        {
            val snackbar = Snackbar.make(rootView!!, context.getResources().getString(R.string.Z), Snackbar.LENGTH_INDEFINITE)
            snackbar.show()
        }
    }

    // The checks run in order: camera feature, front-before-back, then permission. Any exception
    // is printed and ends the call without launching the camera.
    override fun setCaptureSide(isFront: Boolean, autoMode: Boolean)
    {
        if (model.isDebugLogging()) { Log.d("RDCFramework", java.lang.String.format("DepositFragment: showCamera %s autoMode=%s", if (isFront) "FRONT" else "BACK", if (autoMode) "YES" else "NO")) }

        try
        {
            // check to see if the device has a camera
            val hasCameraFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)

            // rootView may still be null if this is called before the view exists, so the snackbar
            // is skipped then.
            if (!hasCameraFeature)
            {
                if (rootView != null)
                {
                    val snackbar = Snackbar.make(rootView!!, context.getResources().getString(R.string.Z), Snackbar.LENGTH_INDEFINITE)
                    snackbar.show()
                }

                return
            }

            // A null current item throws at the back-side check below, and that exception lands in
            // the catch block.
            val currentItem = viewModel.currentItem

            // The back side cannot be captured until the front has dimensions. The front is never
            // blocked.
            if (!isFront && !currentItem!!.hasFrontDimensions())
            {
                if (rootView != null)
                {
                    val snackbar = Snackbar.make(rootView!!, context.getResources().getString(R.string.L), Snackbar.LENGTH_LONG)
                    snackbar.show()
                }

                return
            }

            // Stored before the permission request, so onRequestPermissionsResult can reuse it for
            // the front side after permission is granted.
            DepositFragment.autoMode = autoMode

            // if the permissions have not been granted, request them
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                // The request code tells onRequestPermissionsResult which side to resume: 100 for
                // front, 101 for back.
                requestPermissions(
                    arrayOf<String?>(Manifest.permission.CAMERA),
                    if (isFront) 100 else 101
                )

                return
            }

            // The camera launcher callback undoes this 3000 ms after CameraActivity returns.
            VIPViewUtils.toggleScreenOrientation(context)

            val i = Intent(context, CameraActivity::class.java)

             i.putExtra("com.alvetec.deposit.isFront", isFront)
            i.putExtra("com.alvetec.deposit.autoMode", autoMode)
            // Passes the selected index LiveData value, which may be null.
            i.putExtra("com.alvetec.deposit.selectedItemIndex", viewModel.getSelectedIndex().value)

            // Launching through the registered launcher makes the camera result callback run on
            // return.
            cameraActivityResultLauncher.launch(i)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    // Always starts with the front side in auto mode.
    override fun takePhotos()
    {
        if (model.isDebugLogging())
            Log.d("RDCFramework", "DepositFragment: takePhotos")

        setCaptureSide(true, true)
    }

    /// <summary>
    /// Shows the error details of the selected item
    /// </summary>
    override fun showItemErrors()
    {
        EventManager.sendEvent(EventManager.RDCUserEvents.viewItemErrors)

        val intent = Intent(context, ErrorActivity::class.java)
        // Sends the same selected index the camera receives, so the error screen refers to the
        // current item.
        intent.putExtra("com.alvetec.deposit.selectedItemIndex", viewModel.getSelectedIndex().value)

        startActivity(intent)
    }

    // Does nothing when either the deposit or the selected account is missing.
    override fun submitDeposit()
    {
        val account = model.getSelectedAccountLiveData().value

        if (deposit != null && account != null)
        {
            // The limit check is skipped entirely when over-limit deposits are allowed.
            if (!model.isAllowOverLimit())
            {
                // The limit is enforced only when over-limit deposits are not allowed, and only
                // for totals strictly above the maximum. With a maximum of 5000, a total of
                // 5000.00 passes and 5000.01 shows the dialog.
                val totalAmount = deposit!!.getTotalAmount()

                if (totalAmount > model.getMaxDepositAmount())
                {
                    showOverLimitDialog()

                    return
                }
            }

            // With a delegate, the delegate decides whether and how submission continues. Without
            // one, the confirm dialog always appears.
            val delegate = model.getSubmitDelegate()

            if (delegate != null)
            {
                val s = RDCDepositSubmit()

                // The request is built off the main thread because populateSubmit reads every
                // item's image bytes.
                val future = (AppExecutors.getInstance().diskIO as? ExecutorService)?.submit(
                    Callable<Unit> { populateSubmit(s, account) }
                )

                // populate the submit on a background thread and wait for it
                future?.get()

                // Throws if the fragment is no longer attached to an activity.
                val activity = requireActivity()

                delegate.submit(activity, s) { continuation ->
                    when (continuation.method)
                    {
                        // For ACCEPT the action id and description are passed as null, so the
                        // deposit keeps its existing values. For HOLD they come from the
                        // continuation's reference id and message. The note is passed either way
                        // and is stored as the memo only when the memo is enabled.
                        RDCDepositContinuationMethod.ACCEPT,
                        RDCDepositContinuationMethod.HOLD ->
                            confirmAndSubmit(
                                account,
                                if (continuation.method == RDCDepositContinuationMethod.ACCEPT) null else continuation.referenceId,
                                if (continuation.method == RDCDepositContinuationMethod.ACCEPT) null else continuation.message,
                                continuation.note,
                                continuation.isRequired
                            )

                        else ->
                        {} // no more work to do here
                    }
                }
            }
            else
            {
                // Without a delegate, no action id, description or memo is set, and confirmation
                // is always required.
                confirmAndSubmit(account, null, null, null, true)
            }
        }

        return
    }

    // Copies the non-null continuation values onto depositBase, then either shows the confirm
    // dialog or goes straight to startDepositSubmit.
    private fun confirmAndSubmit(account: RDCDepositAccount, actionId: String?, actionDescription: String?, memo: String?, shouldConfirm: Boolean)
    {
        EventManager.sendEvent(EventManager.RDCUserEvents.submitDeposit)

        // A null action id or description leaves the existing value unchanged.
        if (actionId != null)
            deposit!!.depositBase!!.actionId = actionId

        if (actionDescription != null)
            deposit!!.depositBase!!.actionDescription = actionDescription

        // The memo is stored only when memos are enabled. The dialog can overwrite it later.
        if (model.isMemoEnabled() && memo != null)
            deposit!!.depositBase!!.memo = memo

        if (shouldConfirm)
        {
            val dialogBuilder = AlertDialog.Builder(context)

            val inflater = LayoutInflater.from(context)
            // Inflated even when the memo is disabled. In that case it is never attached to the
            // dialog.
            val dialogView = inflater.inflate(R.layout.g, null)

            // The memo field appears only when the memo is enabled. On confirm, its text replaces
            // any memo set from the continuation, even when the field is empty.
            if (model.isMemoEnabled())
                dialogBuilder.setView(dialogView)

            // Fills the message resource with the account title, the item count and the
            // currency-formatted total. Locale.US fixes how the format string itself is applied.
            val s = String.format(
                Locale.US, getResources().getString(R.string.v0),
                account.accountTitle,
                deposit!!.getItemCount(),
                schema.currencyFormat.format(deposit!!.getTotalAmount())
            )

            // Non-cancelable, so only the two buttons close the dialog.
            dialogBuilder
                .setTitle(getResources().getString(R.string.w0))
                .setMessage(HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.u0), object : DialogInterface.OnClickListener
                {
                    override fun onClick(dialog: DialogInterface, id: Int)
                    {
                        if (model.isMemoEnabled())
                        {
                            // Reads the memo field from the inflated view, which is part of the
                            // dialog only when memos are enabled.
                            val inputEditText = dialogView.findViewById<AppCompatEditText>(R.id.B)

                            deposit!!.depositBase!!.memo = inputEditText.getText().toString()
                        }

                        dialog.cancel()

                        // Called after the dialog is closed, so the submit activity opens over the
                        // deposit screen.
                        startDepositSubmit()
                    }
                })
                .setNegativeButton(getResources().getString(R.string.n), object : DialogInterface.OnClickListener
                {
                    override fun onClick(dialog: DialogInterface, id: Int)
                    {
                        // Cancelling only records the event. The deposit keeps any action and memo
                        // values set above.
                        EventManager.sendEvent(EventManager.RDCUserEvents.submitDepositCancel)

                        dialog.cancel()
                    }
                })

            val alert = dialogBuilder.create()

            alert.show()
        }
        else
        {
            startDepositSubmit()
        }

        return
    }

    // The deposit is persisted before the submit activity is launched, so it carries the action
    // and memo values set during confirmation.
    private fun startDepositSubmit()
    {
        // persist the deposit
        model.updateDeposit(deposit!!)

        val intent = Intent(context, DepositSubmitActivity::class.java)

        // On return, the launcher callback refreshes every row.
        depositSubmitActivityResultLauncher.launch(intent)

        return
    }

    // Receives the broadcast matching the filter registered in onCreateView.
    private val depositRegQueryReceiver: BroadcastReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            // listen for the registration query to complete
            if (model.isDebugLogging())
            {
                Log.d(
                    "RDCFramework",
                    String.format("DepositFragment.mBroadcastReceiverDepositRegQuery:  regStatus %s", model.getRegistrationStatus())
                )
            }

            // refresh on the main thread
            AppExecutors.getInstance().mainThread.execute(
                Runnable {
                    // Rebuilds the menu and rebinds the rows, so controls that depend on
                    // registration reflect the new status.
                    this@DepositFragment.context.invalidateOptionsMenu()

                    adapter.notifyDataSetChanged()

                    // Uses the same lock and flag as onResume. If the fragment is not resumed,
                    // nothing opens here, and onResume performs the same check later.
                    synchronized(DepositFragment::class.java)
                    {
                        // ensure this prompt is only shown once per application lifetime
                        if (this@DepositFragment.isResumed)
                        {
                            if (model.getRegistrationStatus() == RDCRegistrationStatus.UNREGISTERED && !mRegistrationPromptShown)
                            {
                                mRegistrationPromptShown = true

                                openRegistration()
                            }
                        }
                    }
                }
            )

            return
        }
    }

    // Returns early while the actions row has not been created or another tooltip is showing.
    private fun scrollToActions()
    {
        if (actionsHolder == null || actionsHolder!!.primaryButton == null || Tooltip.isTooltipShowing())
            return

        // In single-item mode, neither the scroll nor the add-item tooltip happens.
        if (!model.isSingleItemMode())
        {
            // automatically scroll to actions view
            recyclerView?.smoothScrollToPosition(adapter.actionsPosition)

            // The tooltip is posted 700 ms later on the button's handler, after the smooth scroll
            // has started.
            actionsHolder?.primaryButton?.postDelayed(
                Runnable { showAddItemTooltip() },
                700
            )
        } // not single-item mode
    }

    // Runs from a delayed post, so it first checks that the fragment is still added before
    // touching context or resources.
    private fun showAddItemTooltip()
    {
        try
        {
            if (!isAdded)
                return

            // Reads the same key the tooltip is built with. A missing key counts as true, so the
            // tooltip shows by default.
            val sharedPreferences = context.getSharedPreferences(
                "RDCSettings", Context.MODE_PRIVATE
            )

            if (!Tooltip.isTooltipShowing() && sharedPreferences.getBoolean("settings.deposit.showAddItemTooltip", true))
            {
                // The anchor is the actions row's primary button. Any exception while building the
                // tooltip is silently dropped.
                tooltip = Tooltip.TooltipBuilder(context)
                    .setPreferenceName("settings.deposit.showAddItemTooltip")
                    .setLeftDrawableId(R.drawable.b)
                    .setMessageText(getString(R.string.c))
                    .setPointerPosition(0.4f)
                    .setAnchor(actionsHolder!!.primaryButton)
                    .build()
            }
        }
        catch (e: Exception) { }

        return
    }

    // Opened from both the menu item and the badge's action view.
    private fun openHistory()
    {
        EventManager.sendEvent(EventManager.RDCUserEvents.viewHistory)

        val intent = Intent(context, DepositHistoryActivity::class.java)

        startActivity(intent)

        return
    }

    // The dialog offers only a positive button, so the user can only acknowledge it.
    private fun showOverLimitDialog()
    {
        val dialogBuilder = AlertDialog.Builder(context)

        dialogBuilder
            .setTitle(getResources().getString(R.string.t))
            .setIcon(
                VIPViewUtils.getTintedDrawable(
                    context,
                    R.drawable.t,
                    schema.getTextPrimaryColor(context)
                )
            )
            .setMessage(getResources().getString(R.string.s)).setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.d0), object : DialogInterface.OnClickListener
            {
                override fun onClick(dialog: DialogInterface, id: Int)
                {
                    onOverLimitDismissed(dialog, id)
                }
            })

        dialogBuilder.show()
    }

    // Only cancels the dialog. The deposit stays unsubmitted.
    private fun onOverLimitDismissed(dialog: DialogInterface, id: Int)
    {
        dialog.cancel()
    }

    // Needs both the pager row and its current page. The tooltip is posted 700 ms later on the
    // page's badge icon.
    private fun scheduleErrorTooltip()
    {
        if (itemPagerHolder == null || Tooltip.isTooltipShowing())
            return

        // show the tooltip after a short delay
        val holder = itemPagerHolder!!.currentItem ?: return

        holder.badgeIcon.postDelayed(
            Runnable { showErrorDetailsTooltip() },
            700
        )

        return
    }

    // Re-checks isAdded and the tooltip state when the delayed post runs, because either may have
    // changed during the delay.
    private fun showErrorDetailsTooltip()
    {
        try
        {
            if (!isAdded)
                return

            val sharedPreferences = context.getSharedPreferences(
                "RDCSettings", Context.MODE_PRIVATE
            )

            // Like the add-item tooltip, this key defaults to true when it has never been stored.
            if (!Tooltip.isTooltipShowing() && sharedPreferences.getBoolean("settings.deposit.showErrorDetailsTooltip", true))
            {
                tooltip = Tooltip.TooltipBuilder(context)
                    .setPreferenceName("settings.deposit.showErrorDetailsTooltip")
                    .setLeftDrawableId(R.drawable.t)
                    .setMessageText(resources.getString(R.string.G))
                    .setPointerPosition(0.9f)
                    .setAnchor(itemPagerHolder!!.currentItem!!.badgeIcon)
                    .build()
            }
        }
        catch (e: Exception) { }

        return
    }

    // Registration opens only for a selected account that reports isValid. Otherwise a toast is
    // shown.
    private fun openRegistration()
    {
        // are we enabled for the selected account?
        val value = model.getSelectedAccountLiveData().value

        if (value != null && value.isValid())
        {
            EventManager.sendEvent(EventManager.RDCUserEvents.viewTerms)

            val intent = Intent(context, RegistrationActivity::class.java)
            startActivity(intent)
        }
        else
        {
            Toast.makeText(context, resources.getString(R.string.c0), Toast.LENGTH_LONG).show()
        }

        return
    }

    // Runs on the disk IO executor while submitDeposit waits. The deposit total becomes the
    // request amount.
    private fun populateSubmit(s: RDCDepositSubmit, account: RDCDepositAccount)
    {
        // The account's member and account values go into submitId and note.
        s.submitId = account.member
        s.note = account.account
        s.amount = deposit!!.getTotalAmount()

        val items = deposit!!.items

        // With a null item list, the request carries only the header fields.
        if (items != null)
        {
            var item: RDCDepositItem

            // Each deposit item becomes one RDCDepositItem, with its fields copied as listed
            // below.
            for (i in items)
            {
                item = RDCDepositItem()

                item.itemId = i.micrAuxOnUs
                item.checkNumber = i.micrRouting
                item.bankNumber = i.micrField4
                item.accountNumber = i.micrAccount
                item.description = i.micrTrancode
                item.amount = i.amount
                item.endorsements = i.resultsFront
                item.attachments = i.resultsBack
                // Only the black-and-white front and back images are attached.
                item.frontImage = model.getItemImageBytes(i, RDCImageType.FRONTBW)
                item.backImage = model.getItemImageBytes(i, RDCImageType.BACKBW)

                s.items.add(item)
            }
        }

        return
    }

    // Shows a fixed sequence of rows indexed by position. The fragment reads actionsPosition and
    // swapDeposit.
    private inner class DepositListAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder?>()
    {
        /**
         * The default positions apply outside single-item mode. getItemCount rewrites the last
         * three on every call.
         */
        private var headerPosition = 0
        private var accountPosition = 1
        private var itemHeaderPosition = 2
        private var itemPagerPosition = 3
        private var sectionHeaderPosition = 4
        private var scrubberPosition = 5
        /**
         * Internal because the fragment scrolls to this position.
         */
        internal var actionsPosition = 6

        /**
         * Each view type equals its default position, and the footer gets 7.
         */
        private var headerViewType = 0
        private var accountViewType = 1
        private var itemHeaderViewType = 2
        private var itemPagerViewType = 3
        private var sectionHeaderViewType = 4
        private var scrubberViewType = 5
        private var actionsViewType = 6
        private var footerViewType = 7

        /**
         * Cached by getItemCount so getItemViewType can place the footer.
         */
        private var itemCount = 0

        /**
         * The adapter keeps its own copy of the deposit and passes it to the actions row when
         * binding.
         */
        protected var deposit: Deposit? = null

        /// Sets the deposit shown by the list.
        fun swapDeposit(deposit: Deposit?)
        {
            if (model.isDebugLogging())
            {
                Log.d(
                    "RDCFramework", java.lang.String.format(
                        "DepositFragment: adapter.swapDeposit %s, deposit.member %s",
                        if (deposit == null) "null" else "not null",
                        if (deposit == null) "null" else if (deposit.depositBase == null) "deposit null" else deposit.depositBase!!.member
                    )
                )
            }

            // refresh the list for a new or uninitialized deposit
            val oldId = if (this.deposit != null && this.deposit!!.depositBase != null) this.deposit!!.depositBase!!.depositId else 0L
            // A missing deposit or base counts as id 0, so null and uninitialized deposits compare
            // equal by id.
            val newId = if ((deposit != null) && (deposit.depositBase != null)) deposit.depositBase!!.depositId else 0L

            this.deposit = deposit

            // The rows are refreshed when the deposit is null, uninitialized or has a new id. For
            // example, an initialized deposit moving from id 12 to id 12 triggers no refresh.
            if (deposit == null)
                notifyDataSetChanged()
            else if (!deposit.isInitialized || (oldId != newId))
                notifyDataSetChanged()

            // if the deposit can be submitted, scroll to the actions
            if (this.deposit != null && this.deposit!!.canSubmit())
            {
                val layoutManager = recyclerView?.getLayoutManager()

                if (layoutManager is LinearLayoutManager)
                {
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                    // Scrolls only while the actions row is not already past the bottom of the
                    // screen. For example, with the last visible row at 3 and actions at 6, it
                    // scrolls.
                    if (lastVisibleItemPosition <= actionsPosition)
                        recyclerView!!.smoothScrollToPosition(actionsPosition)
                }
            }
        }

        override fun getItemViewType(position: Int): Int
        {
            // The footer is tested first because its position moves with itemCount. itemCount is
            // the value last computed by getItemCount, so both must agree on the current
            // single-item mode setting.
            if (position == itemCount - 1)
                return footerViewType
            else if (position == headerPosition)
                return headerViewType
            else if (position == accountPosition)
                return accountViewType
            else if (position == itemHeaderPosition)
                return itemHeaderViewType
            else if (position == itemPagerPosition)
                return itemPagerViewType
            else if (position == sectionHeaderPosition)
                return sectionHeaderViewType
            else if (position == scrubberPosition)
                return scrubberViewType
            else if (position == actionsPosition)
                // In single-item mode, positions 4 and 5 resolve to actions and footer, because
                // the section header and scrubber are set to -1.
                return actionsViewType
            else
                throw IllegalArgumentException("unexpected position: " + position)
        }

        /**
         * Recomputes the layout positions on each call, so a change to single-item mode takes
         * effect at the next layout pass.
         */
        override fun getItemCount(): Int
        {
            if (model.isSingleItemMode())
            {
                // hide the section header and scrubber view
                sectionHeaderPosition = -1
                scrubberPosition = -1
                actionsPosition = 4
            }
            else
            {
                sectionHeaderPosition = 4
                scrubberPosition = 5
                actionsPosition = 6
            }

            // Positions are zero-based, and the footer follows the actions row, hence +2. In
            // single-item mode, actionsPosition 4 gives 6 rows (footer at 5). Without it,
            // actionsPosition 6 gives 8 rows (footer at 7).
            itemCount = actionsPosition + 2

            return itemCount
        }

        /**
         * Only the account, pager and actions rows are rebound. The other rows are filled once,
         * when they are created.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            if (holder is ViewHolderDepositAccount)
            {
                val accountHolder = holder

                accountHolder.bindView()
            }
            if(holder is ViewHolderDepositItemPager)
            {
                val itemPagerHolder = holder

                // Refreshes the item the pager currently shows.
                itemPagerHolder.refreshCurrentItem()
            }
            if (holder is ViewHolderDepositActions)
            {
                (holder as ViewHolderDepositActions).updateButtons(deposit)
            }
        }

        /**
         * The account, pager and actions holders are also stored in the fragment's fields. Each
         * later creation replaces the stored reference.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            if (viewType == headerViewType)
            {
                val view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.v,
                    parent, false
                )

                val headerHolder = VIPViewHolder.ViewHolderSectionHeader(view)

                // The top header text comes from a fixed string resource.
                headerHolder.headerView.setText(getResources().getString(R.string.b))

                return headerHolder
            }
            else if (viewType == accountViewType)
            {
                val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.p, parent, false)
                accountHolder = ViewHolderDepositAccount(context, this@DepositFragment, viewModel, view)
                return accountHolder!!
            }
            else if (viewType == itemHeaderViewType)
            {
                val view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.w,
                    parent, false
                )

                val itemHeaderHolder = VIPViewHolder.ViewHolderSectionHeaderItem(view)
                // Each creation of this row adds another observer tied to the fragment's
                // lifecycle.
                val itemCountLabel = viewModel.getItemCountLabel(context)

                itemCountLabel.observe(this@DepositFragment, object : Observer<String>
                {
                    override fun onChanged(s: String)
                    {
                        // update the delete button enabled state

                        itemHeaderHolder.headerView.setText(if (model.isSingleItemMode()) getString(R.string.V) else s)

                        val currentItem = viewModel.currentItem
                        val actionButton = itemHeaderHolder.actionButton

                        // Enabled only for a registered user with a current item that has an
                        // amount, any image, or a selected index above 0. For example, an empty
                        // item at index 0 stays disabled, while the same item at index 1 is
                        // enabled.
                        if (currentItem != null && (model.getRegistrationStatus() == RDCRegistrationStatus.REGISTERED))
                        {
                            actionButton.setEnabled(
                                currentItem.amount > 0.0 ||
                                        currentItem.hasFrontDimensions() || currentItem.hasBackDimensions() ||
                                        ((viewModel.getSelectedIndex().value ?: 0) > 0)
                            )
                        }
                        else
                        {
                            actionButton.setEnabled(false)
                        }

                        // Dims the button to half opacity when it is disabled.
                        actionButton.alpha = if (actionButton.isEnabled()) 1.0f else 0.5f

                        return
                    }
                })

                itemHeaderHolder.actionButton.setOnClickListener(
                    object : View.OnClickListener
                    {
                        override fun onClick(view: View?)
                        {
                            onDeleteItemClicked(view)
                        }
                    }
                )

                return itemHeaderHolder
            }
            else if (viewType == itemPagerViewType)
            {
                val view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.t,
                    parent, false
                )
                itemPagerHolder = ViewHolderDepositItemPager(context, this@DepositFragment, viewModel, view)
                return itemPagerHolder!!
            }
            else if (viewType == sectionHeaderViewType)
            {
                val view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.v,
                    parent, false
                )

                val totalsHeaderHolder = VIPViewHolder.ViewHolderSectionHeader(view)

                // Starts empty until the totals LiveData emits.
                totalsHeaderHolder.headerView.setText("")

                val depositTotals = viewModel.getDepositTotals(context)

                depositTotals.observe(this@DepositFragment, object : Observer<String>
                {
                    override fun onChanged(s: String)
                    {
                        totalsHeaderHolder.headerView.setText(s)
                    }
                })

                return totalsHeaderHolder
            }
            else if (viewType == scrubberViewType)
            {
                val view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.x,
                    parent, false
                )

                // The scrubber row is not stored in the fragment, so nothing outside the adapter
                // reaches it.
                return ViewHolderImageScrubber(context, this@DepositFragment, viewModel, view)
            }
            else if (viewType == actionsViewType)
            {
                val view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.q,
                    parent, false
                )

                actionsHolder = ViewHolderDepositActions(this@DepositFragment, viewModel, view)

                return actionsHolder!!
            }
            else if (viewType == footerViewType)
            {
                val view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.u,
                    parent, false
                )

                // The footer row needs no binding.
                val footerHolder = VIPViewHolder.ViewHolderFooterLogos(view)

                return footerHolder
            }
            else
            {
                throw IllegalArgumentException("unexpected viewType: " + viewType)
            }
        }

        /**
         * Deletes the item the view model reports as current. The item-list observer then reacts
         * to the shorter list.
         */
        private fun onDeleteItemClicked(view: View?)
        {
            EventManager.sendEvent(EventManager.RDCUserEvents.deleteItem)

            // delete the currently-visible item
            val currentItem = viewModel.currentItem

            if (currentItem != null)
                viewModel.deleteDepositItem(currentItem)

            return
        }
    } // class DepositListAdapter

    // These values are shared by every instance of the fragment in the process.
    companion object
    {
        // Set once and never cleared, so the registration prompt opens at most once per process.
        private var mRegistrationPromptShown = false

        // Written by setCaptureSide before a permission request and read back when the front side
        // is resumed after the request.
        private var autoMode = false
    }
}
