/*
 * Tests the deposit history screen against the deposits held by DepositHost.server: row titles,
 * opening a deposit's report, and deleting a deposit held for review. open clicks menu item 1101
 * on the host and builds DepositHistoryActivity from the resulting intent. delete long-presses a
 * row and clicks the first entry of the popup. Each delete is confirmed by waiting until the
 * refresh view is enabled again and the network queue is empty, then reopening the history and
 * reading the row titles.
 */
package com.alvetec.rdcframework

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.activities.DepositHistoryActivity
import com.alvetec.rdcframework.network.NetworkQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * This returns null until the row at that position is bound, and open and the tests use that
     * as their wait condition.
     */
    private fun title(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.D0)?.text?.toString()

    /** The deposit screen's history, once its rows are shown. */
    private fun open(host: AppCompatActivity): RecyclerView {
        shadowOf(host).clickMenuItem(1101)
        val history = Robolectric.buildActivity(DepositHistoryActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The wait is on position 1, so at least two rows are bound before any test reads titles.
        return history.findViewById<RecyclerView>(R.id.k0).also { list -> DepositHost.until { title(list, 1) != null } }
    }

    /** Long-press on the row, then the menu's delete. */
    private fun delete(list: RecyclerView, position: Int) {
        // The popup's first entry is taken to be delete, so the click at position 0 depends on the
        // menu's order.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        (shadowOf((list.context as DepositHistoryActivity).application).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
    }

    @Test
    fun historyShowsReportsAndDeletesADepositHeldForReview() {
        val host = DepositHost.start()
        val accepted = DepositHost.server.addDeposit(DepositHost.MEMBER, "100200-S1", 250.0, 2, "Accepted")
        val held = DepositHost.server.addDeposit(DepositHost.MEMBER, "100200-S1", 1500.0, 1, "Held for Review")
        var list = open(host)
        // The deposit added later comes first: held was added after accepted, so it sits at
        // position 0.
        assertEquals("Held for Review #$held", title(list, 0))
        assertEquals("Accepted #$accepted", title(list, 1))

        // Clicking the accepted row starts an ACTION_VIEW of a PDF, and the file named by the
        // deposit id under filesDir/pdf must start with the PDF header.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val history = list.context as DepositHistoryActivity
        DepositHost.until { shadowOf(history).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = shadowOf(history).nextStartedActivity
        assertEquals("application/pdf", view.type)
        assertTrue(File(history.filesDir, "pdf/$accepted.pdf").readText().startsWith("%PDF-1.4"))

        delete(list, 0)
        val refresh = history.findViewById<View>(R.id.A0)
        // After the delete the list still has two rows. The new title is checked only after the
        // history is reopened.
        DepositHost.until { list.adapter!!.itemCount == 2 && refresh.isEnabled && NetworkQueue.getOrCreate().getPendingCount() == 0 }
        list = open(host)
        // The deleted deposit keeps its place at the top, now titled Deleted.
        DepositHost.until { title(list, 0) == "Deleted #$held" }
    }

    @Test
    fun theRowThatMovesUpAfterADeleteDeletesItsOwnDeposit() {
        val host = DepositHost.start()
        DepositHost.server.addDeposit(DepositHost.MEMBER, "100200-S1", 250.0, 2, "Accepted")
        val older = DepositHost.server.addDeposit(DepositHost.MEMBER, "100200-S1", 1500.0, 1, "Held for Review")
        val newer = DepositHost.server.addDeposit(DepositHost.MEMBER, "100200-S1", 1200.0, 1, "Held for Review")
        var list = open(host)
        // The first delete removes the newer held deposit, which is at position 0.
        delete(list, 0)
        // The older deposit's row is now first; it is deleted before the list is reloaded.
        delete(list, 0)
        val refresh = (list.context as DepositHistoryActivity).findViewById<View>(R.id.A0)
        DepositHost.until { refresh.isEnabled && NetworkQueue.getOrCreate().getPendingCount() == 0 }
        list = open(host)
        // Both held deposits must end up deleted, newer above older. This shows that the second
        // delete hit the deposit of the row that moved up, and not the one already deleted.
        DepositHost.until { title(list, 0) == "Deleted #$newer" && title(list, 1) == "Deleted #$older" }
    }
}
