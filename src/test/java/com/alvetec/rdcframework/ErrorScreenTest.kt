/*
 * Drives the deposit screen to an item with one front result and one back result, opens the error
 * list from it, and checks the rows ErrorActivity shows. The test adds the codes to the item and
 * pushes them with an ALL update. It then waits for view N in list i0 to become visible, clicks I,
 * and builds ErrorActivity from the intent the host started. Rows are read by adapter position:
 * positions 0 and 4 hold the side headings, and positions 2 and 5 hold the result rows.
 */
package com.alvetec.rdcframework

import android.widget.ImageView
import android.widget.TextView
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.activities.ErrorActivity
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType
import com.alvetec.rdcframework.viewmodel.DepositViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ErrorScreenTest {
    @Test
    fun itemErrorsAreListedBySide() {
        val host = DepositHost.start()
        // observeForever keeps the LiveData active without a lifecycle owner, so its value is
        // filled in while the test waits.
        val items = ViewModelProvider(host)[DepositViewModel::class.java].getDepositItems()!!.also { it.observeForever { } }
        DepositHost.until { items.value?.size == 1 }
        val item = items.value!![0]
        item.addFrontResult("TooDark")
        item.addBackResult("EndorsementUsability")
        // The ALL update sends the item with both new results through the model, so the screen can
        // show them.
        DepositModel.getInstance().updateDepositItem(item, RDCDepositItemUpdateOperationType.ALL)
        val list = host.findViewById<RecyclerView>(R.id.i0)
        DepositHost.until { list.findViewById<View>(R.id.N)?.visibility == View.VISIBLE }
        list.findViewById<View>(R.id.I).performClick()
        // Robolectric does not launch started activities, so ErrorActivity is built from the
        // intent the host recorded.
        val errors = Robolectric.buildActivity(ErrorActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val rows = errors.findViewById<RecyclerView>(R.id.D)
        val row = { i: Int -> rows.findViewHolderForAdapterPosition(i)!!.itemView }
        // The test waits for position 5, the last row it checks, so every row read below has been
        // bound.
        DepositHost.until { rows.findViewHolderForAdapterPosition(5) != null }
        assertEquals("FRONT", row(0).findViewById<TextView>(R.id.D0).text)
        assertEquals("Too Dark", row(2).findViewById<TextView>(R.id.o0).text)
        assertEquals("Take the photo in better light.", row(2).findViewById<TextView>(R.id.m0).text.toString())
        // Severity is read from the icon's content description: TooDark is shown as an Error, and
        // EndorsementUsability as a Warning.
        assertEquals("Error", row(2).findViewById<ImageView>(R.id.n0).contentDescription)
        assertEquals("BACK", row(4).findViewById<TextView>(R.id.D0).text)
        assertEquals("Endorsement", row(5).findViewById<TextView>(R.id.o0).text)
        assertEquals("Warning", row(5).findViewById<ImageView>(R.id.n0).contentDescription)
    }
}
