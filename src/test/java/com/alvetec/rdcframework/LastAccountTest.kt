/*
 * Checks that the account chosen on the deposit screen is chosen again when the screen is opened
 * anew, and that the stored choice does not hold the account number in plain text. The test
 * selects position 2 in the account spinner and leaves through the home button. It then destroys
 * the screen and hands its result back to the main activity before opening a second screen with
 * the same two accounts.
 */
package com.alvetec.rdcframework

import android.content.Context
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.model.DepositModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LastAccountTest {
    /**
     * The spinner lives inside RecyclerView i0 and exists only once its row is bound, which is why
     * the helper waits for it.
     */
    private fun picker(host: AppCompatActivity): Spinner {
        val list = host.findViewById<RecyclerView>(R.id.i0)
        DepositHost.until { list.findViewById<Spinner>(R.id.account_spinner) != null }
        return list.findViewById(R.id.account_spinner)
    }

    @Test
    fun theChosenAccountIsSelectedAgainAtTheNextDepositAndKeptEncrypted() {
        val host = DepositHost.start(accounts = 2)
        // With two accounts, position 2 selects 100200-S2, as the wait on the next line checks.
        picker(host).setSelection(2)
        DepositHost.until { DepositModel.getInstance().getSelectedAccountLiveData().value?.account == "100200-S2" }
        shadowOf(host).clickMenuItem(android.R.id.home)
        DepositHost.screen.pause().stop().destroy()
        shadowOf(DepositHost.main.activity).receiveResult(host.intent, shadowOf(host).resultCode, null)

        val next = picker(DepositHost.open(accounts = 2))
        DepositHost.until { next.selectedItemPosition == 2 }
        assertEquals("100200-S2", DepositModel.getInstance().getSelectedAccountLiveData().value!!.account)
        // The choice is read from the RDCSettings preferences under settings.deposit.lastAccount.
        // The assertion requires only that the stored string does not contain 100200.
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("RDCSettings", Context.MODE_PRIVATE)
            .getString("settings.deposit.lastAccount", null)!!
        assertFalse(stored, stored.contains("100200"))
    }
}
