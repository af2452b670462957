/*
 * Walks an unregistered member through the terms. The account_status view on the deposit screen
 * opens RegistrationActivity, the model loads the terms HTML, and a click on u0 must finish the
 * activity and leave the model REGISTERED. The test waits on the model or the views before each
 * step: for the status, the row and the HTML.
 */
package com.alvetec.rdcframework

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.activities.RegistrationActivity
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.DepositModel.RDCRegistrationStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @Test
    fun unregisteredMemberReadsAndAcceptsTheTerms() {
        val host = DepositHost.start(registered = false)
        val model = DepositModel.getInstance()
        DepositHost.until { model.getRegistrationStatus() == RDCRegistrationStatus.UNREGISTERED }
        val list = host.findViewById<RecyclerView>(R.id.i0)
        DepositHost.until { list.findViewById<View>(R.id.account_status) != null }
        list.findViewById<View>(R.id.account_status).performClick()
        val terms = Robolectric.buildActivity(RegistrationActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        DepositHost.until { model.getRegistrationHtml() != null }
        // Only one heading is checked, so the rest of the terms text can change without breaking
        // the test.
        assertTrue(model.getRegistrationHtml()!!.contains("Mobile Deposit Terms"))
        terms.findViewById<View>(R.id.u0).performClick()
        DepositHost.until { terms.isFinishing }
        // The status is read right after the activity finishes, so the model must be REGISTERED by
        // the time finish has been called.
        assertEquals(RDCRegistrationStatus.REGISTERED, model.getRegistrationStatus())
    }
}
