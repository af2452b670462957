/*
 * Runs a deposit from entering the amount to the submitted screen, and checks that a deposit the
 * server cannot open ends the submit with an error. The first test commits 125.00 with the Done
 * action and captures images through DepositHost. It then confirms the dialog after the capture
 * button and builds DepositSubmitActivity from the host's intent. Finally it checks the save
 * script and the confirmation text, and rotates the screen to check that nothing is queued again.
 * The second test calls DepositServerStandIn.start() before building the submit screen.
 */
package com.alvetec.rdcframework

import android.content.res.Configuration
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.activities.DepositSubmitActivity
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.viewmodel.DepositViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.DepositServerStandIn

@RunWith(RobolectricTestRunner::class)
class SubmitTest {
    @Test
    fun amountEnteredAndDepositCommitted() {
        val host = DepositHost.start()
        val model = ViewModelProvider(host.supportFragmentManager.fragments[0])[DepositViewModel::class.java]
        val deposit = model.getDeposit()!!
        val items = model.getDepositItems()!!
        val list = host.findViewById<RecyclerView>(R.id.i0)
        // Typing waits for three things: the deposit, its single item, and an enabled amount
        // field.
        DepositHost.until { deposit.value != null && items.value?.size == 1 && list.findViewById<View>(R.id.A)?.isEnabled == true }
        val amount = list.findViewById<EditText>(R.id.A)
        amount.setText("125.00")
        // The Done editor action is the step that commits the typed amount here.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // A positive depositId shows the deposit was opened, and the entry 125.00 is stored as
        // 125.0.
        DepositHost.until { deposit.value!!.depositId > 0 && items.value!![0].amount == 125.0 }
        val depositId = deposit.value!!.depositId
        DepositHost.capture(deposit.value!!, items.value!![0])
        DepositHost.until { list.findViewById<View>(R.id.capture_button)?.isEnabled == true }
        list.findViewById<View>(R.id.capture_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val controller = Robolectric.buildActivity(DepositSubmitActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val submit = controller.get()
        // The save script carries the account, the amount and the deposit id, with 125.00 passed
        // as '125.0'.
        DepositHost.until { "saveDeposit('acct-1', '125.0', '$depositId')" in DepositHost.scripts }
        val label = submit.findViewById<RecyclerView>(R.id.j0)
        DepositHost.until { label.findViewHolderForAdapterPosition(1) != null }
        val text = (label.findViewHolderForAdapterPosition(1)!!.itemView as TextView).text.toString()
        // Position 1 of j0 holds the confirmation text, and it must contain both the reference
        // number and the next-business-day note.
        assertTrue(text.contains("Deposit reference #$depositId") && text.contains("next business day"))
        // Turning the device keeps the submitted screen, and the deposit is not committed again.
        controller.configurationChange(Configuration(submit.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // An empty network queue after the rotation is how the test checks that no second commit
        // was queued.
        DepositHost.until { NetworkQueue.getOrCreate().getPendingCount() == 0 }
        // The recreated activity must still carry the title from string n0.
        assertEquals(submit.getString(R.string.n0), controller.get().title)
    }

    @Test
    fun aDepositTheServerCannotOpenEndsTheSubmitWithAnError() {
        val host = DepositHost.start()
        val deposit = ViewModelProvider(host.supportFragmentManager.fragments[0])[DepositViewModel::class.java].getDeposit()!!
        // The test waits until the deposit exists but isInitialized is false, which is the state
        // this test needs.
        DepositHost.until { deposit.value?.isInitialized == false }
        // The deposit was never opened on the server, which no longer knows the member.
        DepositServerStandIn.start()
        // The activity is built without the host's intent, and the only outcome checked is the
        // error title from string F.
        val submit = Robolectric.buildActivity(DepositSubmitActivity::class.java).setup().get()
        DepositHost.until { submit.title == submit.getString(R.string.F) }
    }
}
