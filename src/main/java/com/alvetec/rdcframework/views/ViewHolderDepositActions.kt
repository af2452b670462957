/*
 * Builds the row's two buttons: the primary adds a deposit item through the view model and is
 * hidden in single-item mode, and the secondary asks the fragment to submit. Both are styled by
 * UISchema and share its button typeface when one is set. Their enabled state and opacity follow
 * the deposit LiveData through updateButtons, which enables both only when the deposit can be
 * submitted and treats a null deposit as not submittable.
 */
package com.alvetec.rdcframework.views

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.activities.DepositFragmentInterface
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.viewmodel.DepositViewModel

/**
 * Row with the manual-entry (primary) and submit (secondary) buttons, whose enabled state follows
 * the observed deposit.
 */
class ViewHolderDepositActions internal constructor(fragment: DepositFragmentInterface, depositViewModel: DepositViewModel, l: View
) : RecyclerView.ViewHolder(l) {

    /**
     * Kept as a field because updateButtons reads it after construction.
     */
    private var schema: UISchema
    val primaryButton: MaterialButton
    val secondaryButton: MaterialButton

    fun updateButtons(deposit: Deposit?) {
        if (deposit != null) {
            val canSubmit = deposit.canSubmit()
            primaryButton.isEnabled = canSubmit
            secondaryButton.isEnabled = canSubmit
            // Disabled buttons drop to half opacity, so they look inactive as well as refusing
            // clicks.
            primaryButton.alpha = if (canSubmit) 1.0f else 0.5f
            secondaryButton.alpha = if (canSubmit) 1.0f else 0.5f
            if (schema.showIcons) {
            }
        } else {
            // A null deposit disables both buttons, the same as one that cannot be submitted.
            primaryButton.isEnabled = false
            secondaryButton.isEnabled = false
            primaryButton.alpha = 0.5f
            secondaryButton.alpha = 0.5f
        }
    }

    /**
     * Both buttons are assigned before the deposit observer is registered, because observe can
     * pass the current value straight into updateButtons. If getDeposit returns null, no observer
     * is added and the buttons keep their default enabled state.
     */
    init {
        val model = DepositModel.getInstance()
        schema = UISchema.instance

        // enter data manually button
        primaryButton = l.findViewById(R.id.manual_entry_button)
        schema.styleButton(l.context, primaryButton, true)
        primaryButton.setOnClickListener { v: View -> depositViewModel.addItem() }

        // hide the manual button
        if (model.isSingleItemMode()) {
            // The button is only hidden; updateButtons still enables and disables it.
            primaryButton.visibility = View.GONE
        }

        // submit button
        secondaryButton = l.findViewById(R.id.capture_button)
        schema.styleButton(l.context, secondaryButton, false)
        secondaryButton.setOnClickListener { v: View -> fragment.submitDeposit() }

        // A null typeface leaves the typeface applied by styleButton in place.
        val typeface = schema.buttonTypeface
        if (typeface != null) {
            primaryButton.typeface = typeface
            secondaryButton.typeface = typeface
        }

        // disable the buttons if deposit cannot be added
        depositViewModel.getDeposit()?.observe(fragment) { deposit -> updateButtons(deposit) }
    }
}
