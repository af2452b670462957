/*
 * Checks the bank page's transact launches through AtomicActivity using TransactRun. TransactRun
 * exposes the transact page, its config, the events it can emit, and the last script sent back to
 * the bank page. The launch tests read the loaded URL and the config's publicToken and product.
 * The vendor test expects nothing to start for a vendor other than Atomic. The event test emits
 * interaction, finish and close events in order and reads the bank page's script after each one.
 */
package com.jalretia

import financial.atomic.TransactRun
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bank page's launchDirectDeposit / launchIncomeVerify through AtomicActivity to the transact SDK and back. */
@RunWith(RobolectricTestRunner::class)
class AtomicActivityTest {
    @Test
    fun launchDirectDepositLoadsTheTransactPageWithTheTokenAndDeposit() {
        val run = TransactRun()
        assertTrue(shadowOf(run.transactPage).lastLoadedUrl.startsWith("https://transact.atomicfi.com/initialize/"))
        // Both values are checked in one string: the token taken from the page's JSON and the
        // product chosen by launchDirectDeposit.
        assertEquals("token-1 deposit", "${run.config["publicToken"]} ${run.config["product"]}")
    }

    @Test
    fun launchIncomeVerifyStartsTheVerifyProduct() {
        // TransactRun takes the launch method as an argument, and here it is given
        // launchIncomeVerify.
        assertEquals("verify", TransactRun(MainActivity::launchIncomeVerify).config["product"])
    }

    @Test
    fun aVendorOtherThanAtomicStartsNothing() {
        val screen = MainScreen()
        // Started activities are cleared first, so only an activity started by the call below
        // would be found.
        shadowOf(screen.activity).clearNextStartedActivities()
        screen.activity.launchDirectDeposit("""{"vendor":"Other","vendorData":{"publicToken":"token-1"}}""")
        assertNull(shadowOf(screen.activity).nextStartedActivity)
    }

    @Test
    fun transactEventsReachTheBankPage() {
        val run = TransactRun()
        run.emit("atomic-transact-interaction", JSONObject("""{"name":"Viewed Page","value":{"step":1},"identifier":"i1"}"""))
        // The interaction is passed on with its keys in the order identifier, name, value, which
        // is not the order they were sent in.
        assertEquals("""onAtomicInteraction({"identifier":"i1","name":"Viewed Page","value":{"step":1}})""", run.bankPage)
        run.emit("atomic-transact-finish", JSONObject().put("taskId", "t1"))
        assertEquals("""onAtomicCompletion({"result":"finished","taskId":"t1"})""", run.bankPage)
        run.emit("atomic-transact-close", JSONObject().put("reason", "zero-search-results"))
        // The close result still carries taskId t1 from the earlier finish event, so the
        // completion data builds up across events.
        assertEquals("""onAtomicCompletion({"result":"closed","reason":"zero-search-results","taskId":"t1"})""", run.bankPage)
        // After the close event, both the activity and the transact screen are finishing.
        assertTrue(run.activity.isFinishing && run.atomic.isFinishing)
    }
}
