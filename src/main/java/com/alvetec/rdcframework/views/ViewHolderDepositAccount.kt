/*
 * A RecyclerView row that lets the user pick the deposit account from a spinner and shows the
 * account's registration status and the deposit limit. The constructor finds and styles the views,
 * installs the spinner adapter and observes two values: the view model's selected index, which
 * locks or unlocks the picker, and the model's account list, which rebuilds the adapter and
 * restores the selection. Spinner positions are one higher than model account indices because
 * NoSelectionSpinnerAdapter puts a hint row at position 0. bindView refreshes labels and
 * visibility from DepositModel's registration status, and tapping the status text or the info icon
 * opens RegistrationActivity.
 */
package com.alvetec.rdcframework.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.activities.DepositFragmentInterface
import com.alvetec.rdcframework.activities.RegistrationActivity
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.model.AccountPickerAdapter
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.NoSelectionSpinnerAdapter
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.utility.EventManager
import com.alvetec.rdcframework.viewmodel.DepositViewModel
import com.alvetec.rdcframework.views.VIPViewUtils.setTextViewTypeface

class ViewHolderDepositAccount internal constructor(context: Activity,
                                                    fragment: DepositFragmentInterface,
                                                    depositViewModel: DepositViewModel,
                                                    l: View) : RecyclerView.ViewHolder(l) {
    private val viewModel: DepositViewModel = depositViewModel
    private val activity: Activity = context

    val spinner: AppCompatSpinner
    private val summaryText: AppCompatTextView
    private val statusText: AppCompatTextView
    private val warningIcon: ImageView
    private val infoIcon: ImageView

    /**
     * Holds the status text and icons. It is shown whenever the account is not ready to use:
     * unregistered, disabled, pending, synchronizing or loading.
     */
    private val registerContainer: LinearLayoutCompat

    init {
        val model = DepositModel.getInstance()
        val schema = UISchema.instance

        spinner = l.findViewById(R.id.account_spinner)
        summaryText = l.findViewById(R.id.account_summary)
        statusText = l.findViewById(R.id.account_status)
        warningIcon = l.findViewById(R.id.account_warning_icon)
        infoIcon = l.findViewById(R.id.account_info_icon)
        registerContainer = l.findViewById(R.id.account_register_layout)

        setTextViewTypeface(summaryText, schema.subtitleTypeface)
        setTextViewTypeface(statusText, schema.titleTypeface)
        setupAdapter(context)

        // Account picker events
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Choosing the hint returns early, so it never clears an account index already stored
            // in the model.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // hint is always at position 0
                if (position == 0) {
                    return
                }

                // account selected
                EventManager.sendEvent(EventManager.RDCUserEvents.selectAccount)
                if (model.isDebugLogging()) {
                    Log.d("RDCFramework", String.format("ViewHolderDepositAccount: pickerAccount.onItemSelected=%d", position))
                }
                // Removes the hint offset: spinner position 3 stores account index 2.
                model.setSelectedAccountIndex(position - 1)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // nothing selected
            }

        }
        // The status text and the info icon share one listener that opens RegistrationActivity.
        val listener = View.OnClickListener { v: View ->
            val intent = Intent(activity, RegistrationActivity::class.java)
            activity.startActivity(intent)
        }
        statusText.setOnClickListener(listener)
        infoIcon.setOnClickListener(listener)

        summaryText.setTextColor(schema.getHintColor(context))
        statusText.setTextColor(schema.getHintColor(context))
        warningIcon.setColorFilter(schema.getWarningColor(context))
        infoIcon.setColorFilter(schema.getValueColor(context))

        // enables or disables the account picker depending on the view model's index
        depositViewModel.getSelectedIndex().observe(fragment) { position ->
            if (position != 0) {
                // Any selected index other than 0 disables the picker, and 0 re-enables it. Child
                // 0 is the spinner's displayed item. Before layout it is null, so the type check
                // fails and the colour change is skipped.
                spinner.isEnabled = false
                if (spinner.getChildAt(0) is TextView) {
                    (spinner.getChildAt(0) as TextView).setTextColor(schema.getTextPrimaryColor(spinner.context))
                }
            } else {
                spinner.isEnabled = true
                if (spinner.getChildAt(0) is TextView) {
                    (spinner.getChildAt(0) as TextView).setTextColor(schema.getValueColor(spinner.context))
                }
            }
        }

        // Each change to the account list replaces the adapter entirely and then restores the
        // stored selection on the new one.
        model.getAccountsData().observe(fragment) { value: ArrayList<RDCDepositAccount> ->
            if (model.isDebugLogging()) {
                Log.d("RDCFramework", String.format("ViewHolderDepositAccount: mModel.getDepositAccounts().observe onChanged -> %d", value.size))
            }
            setupAdapter(context)

            try {
                // A null stored index throws here; the catch below prints it and leaves the
                // spinner on whatever the new adapter shows.
                val selectedIndex = model.getSelectedAccountIndex().value!!
                if (selectedIndex >= 0 && selectedIndex < value.size) {
                    // The hint row comes first, so index 2 selects position 3. An index of -1, or
                    // one past the end after the list shrank, selects the hint.
                    spinner.setSelection(selectedIndex + 1)
                } else { // resets to 0
                    spinner.setSelection(0)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * If the model supplies a custom adapter class, its public constructors are searched for one
     * taking exactly (Context, ArrayList). The first match is built with the current accounts and
     * wrapped with the hint row. If nothing matches, or construction or the ArrayAdapter cast
     * fails, the spinner keeps its previous adapter. Without a custom class, AccountPickerAdapter
     * is used, and a null account list throws, since that path has no catch.
     */
    private fun setupAdapter(context: Context) {
        val model = DepositModel.getInstance()
        val activityClass = model.getActivityClass()

        // build and set spinner adapter. select custom adapter class or default
        if (activityClass != null) {
            try {
                val constructors = activityClass.constructors

                // look for 2 param constructor (Context, ArrayList<RDCDepositAccount>)
                for (i in constructors.indices) {
                    val paramTypes = constructors[i].parameterTypes
                    // The match is by exact class, so a constructor declared with List or a
                    // subclass of Context does not qualify.
                    if (paramTypes.size == 2 && paramTypes[0] == Context::class.java &&
                            paramTypes[1] == ArrayList::class.java) {
                        val adapter = constructors[i].newInstance(context, model.getAccountsData().value)
                        spinner.adapter = NoSelectionSpinnerAdapter(adapter as ArrayAdapter<*>, R.layout.spinner_item, context)
                        return
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            // no custom adapter, use the default
            val adapterAccount: ArrayAdapter<RDCDepositAccount> = AccountPickerAdapter(context, model.getAccountsData().value!!)
            adapterAccount.setDropDownViewResource(R.layout.spinner_dropdown_item)
            spinner.adapter = NoSelectionSpinnerAdapter(adapterAccount, R.layout.spinner_item, context)
        }
    }

    fun bindView() {
        val model = DepositModel.getInstance()
        val schema = UISchema.instance
        // The maximum deposit amount is formatted with the schema's currency format and appended
        // to the deposit-limit label.
        val amount = schema.currencyFormat.format(model.getMaxDepositAmount())
        val summary = String.format("%s %s", activity.resources.getString(R.string.deposit_limit), amount)

        // select the stored account in the picker
        val selectedAccountIndex = model.getSelectedAccountIndex().value!!
        // Index 0 maps to spinner position 1, and any negative index selects the hint.
        if (selectedAccountIndex >= 0) {
            // update combo selection
            spinner.setSelection(model.getSelectedAccountIndex().value!! + 1) // add hint offset
        } else { // hint selected
            spinner.setSelection(0)
        }
        // The picker is made visible first, and the UNKNOWN branches below may hide it again.
        spinner.visibility = View.VISIBLE
        summaryText.text = summary

        // alter labels
        when (model.getRegistrationStatus()) {
            DepositModel.RDCRegistrationStatus.REGISTERED -> {
                statusText.text = activity.resources.getString(R.string.account_registered)
                registerContainer.visibility = View.GONE
                // A registered account hides the summary only when the deposit limit is not always
                // shown and deposits over the limit are allowed.
                if (!model.isShowDepositLimitAlways() && model.isAllowOverLimit()) {
                    summaryText.visibility = View.GONE
                } else {
                    summaryText.visibility = View.VISIBLE
                }
            }

            // The unregistered, disabled and pending states show the register row with the warning
            // icon and differ only in the status text.
            DepositModel.RDCRegistrationStatus.UNREGISTERED -> {
                registerContainer.visibility = View.VISIBLE
                warningIcon.visibility = View.VISIBLE
                statusText.text = activity.resources.getString(R.string.account_unregistered)
            }

            DepositModel.RDCRegistrationStatus.DISABLED -> {
                registerContainer.visibility = View.VISIBLE
                warningIcon.visibility = View.VISIBLE
                statusText.text = activity.resources.getString(R.string.account_disabled)
            }

            DepositModel.RDCRegistrationStatus.PENDING -> {
                registerContainer.visibility = View.VISIBLE
                warningIcon.visibility = View.VISIBLE
                statusText.text = activity.resources.getString(R.string.account_pending)
            }

            DepositModel.RDCRegistrationStatus.UNKNOWN ->
                // there are pending deposits, display accounts as busy until we've synchronized them
                if (NetworkQueue.getOrCreate().getPendingCount() > 0) {
                    registerContainer.visibility = View.VISIBLE
                    warningIcon.visibility = View.GONE
                    statusText.text = activity.resources.getString(R.string.account_synchronizing)
                    spinner.visibility = View.GONE
                } else { // account registration state is initializing
                    val accounts = model.getAccountsData().value!!
                    // The loading message appears only while the model is busy and no accounts
                    // have arrived yet. Otherwise the picker is shown, and the status text keeps
                    // its previous value.
                    if (model.isBusy() && accounts.isEmpty()) {
                        registerContainer.visibility = View.VISIBLE
                        warningIcon.visibility = View.VISIBLE
                        statusText.text = activity.resources.getString(R.string.account_loading)
                        spinner.visibility = View.GONE
                    } else {
                        spinner.visibility = View.VISIBLE
                        registerContainer.visibility = View.GONE
                    }
                }
        }

        // hide amount remaining if not registered
        if (model.getRegistrationStatus() != DepositModel.RDCRegistrationStatus.REGISTERED) {
            // Runs after the when block, so the summary stays visible only when the REGISTERED
            // branch chose to show it.
            summaryText.visibility = View.GONE
        }
    }
}
