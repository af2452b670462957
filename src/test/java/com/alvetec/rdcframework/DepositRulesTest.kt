/*
 * Checks deposit rules under Robolectric: which image result codes block Deposit.canSubmit, how
 * ResultsConverters turns a result code into an error title and message, how
 * VIPLibrary.processPhoto treats a drawn check photo as a front or a back, and that a stored image
 * which does not decode gives a null thumbnail. The item helper builds a DepositItem with fixed
 * ids and sizes, and varies only the amount and the result codes. Tests that touch DepositModel
 * either start DepositHost and wait for it, or initialize the model directly with the application
 * context.
 */
package com.alvetec.rdcframework

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import androidx.lifecycle.ViewModelProvider
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.ResultsConverters
import com.alvetec.rdcframework.viewmodel.DepositViewModel
import com.alvetec.viplibrary.VIPLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DepositRulesTest {
    /**
     * Only the amount and the result codes vary: the codes go into the first list, and the second
     * list is always empty.
     */
    private fun item(amount: Double, vararg results: String) =
        DepositItem(DepositHost.MEMBER, 1, amount, 0.0, "f", 1200, 560, "b", 1200, 560, arrayListOf(*results), arrayListOf())

    @Test
    fun onlyWarningsLetADepositBeSubmitted() {
        DepositHost.start()
        // The deposit is built only after the model reports REGISTERED, so canSubmit is judged
        // once the host has fully started.
        DepositHost.until { DepositModel.getInstance().getRegistrationStatus() == DepositModel.RDCRegistrationStatus.REGISTERED }
        val deposit = Deposit()
        // A lone item whose only code is DupSuspectUsability still lets the deposit be submitted.
        deposit.items = listOf(item(25.0, "DupSuspectUsability"))
        assertTrue(deposit.canSubmit())
        // A clean item does not make up for another item that carries TooDark, so the whole
        // deposit is blocked.
        deposit.items = listOf(item(25.0), item(10.0, "TooDark"))
        assertFalse(deposit.canSubmit())
        // An item with no codes but a zero amount also blocks submission, so canSubmit looks at
        // amounts as well as codes.
        deposit.items = listOf(item(25.0), item(0.0))
        assertFalse(deposit.canSubmit())
    }

    @Test
    fun errorTextsSplitTitleFromMessageAndFillTheAmount() {
        val context = RuntimeEnvironment.getApplication()
        // No host is started here: the converters need only an initialized model and the
        // application context.
        DepositModel.initialize(context)
        assertEquals("Amount", ResultsConverters.getErrorTitle(context, true, "CARUsability"))
        // The message fills in the item's amount, so 125.5 is shown as $125.50, with a dollar sign
        // and two decimals.
        assertEquals("The amount read from the check is $125.50. Check the amount you entered.",
            ResultsConverters.getErrorMessage(context, item(125.5), true, "CARUsability"))
        assertEquals("Wrong Side", ResultsConverters.getErrorTitle(context, false, "MICRLocate"))
        // KeyValidation, a code outside the image checks, still maps to a title.
        assertEquals("System Error", ResultsConverters.getErrorTitle(context, true, "KeyValidation"))
    }

    @Test
    fun theFrontTakenAsTheBackIsRejected() {
        // The crop is given as fractions of the frame, 0.05 to 0.95 across and 0.25 to 0.75 down,
        // so in a 1600 by 1200 photo the check spans 1440 by 600 pixels.
        val crop = RectF(.05f, .25f, .95f, .75f)
        // A null target rect processes the photo as a front, and it must yield no errors.
        val front = VIPLibrary().processPhoto(DepositHost.photo(true, 1600, 1200, crop), null, crop, .5f)
        assertEquals(0, front.getJSONArray("errors").length())
        // Passing a target rect processes the photo as a back, and the same kind of photo as the
        // front must be flagged MICRLocate.
        val back = VIPLibrary().processPhoto(DepositHost.photo(true, 1600, 1200, crop), Rect(0, 0, 1200, 545), crop, .5f)
        assertEquals("MICRLocate", back.getJSONArray("errors").getString(0))
    }

    @Test
    fun aBackHeldTurnedComesOutAtTheFrontsWidth() {
        val crop = RectF(.05f, .15f, .95f, .85f)
        // The width of the front's black-and-white output is the reference that the back must
        // match.
        val front = VIPLibrary().processPhoto(DepositHost.photo(true, 1600, 1200, RectF(.05f, .25f, .95f, .75f)), null, crop, .5f)["imageBW"] as Bitmap
        // The back stands a little taller in the frame than the front, and is turned by 7 degrees.
        val photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
        // The grey backdrop is painted before the rotation, so only the drawn back is turned,
        // about the frame centre (800, 600). The back's own crop of 0.1 to 0.9 by 0.235 to 0.765
        // is 1280 by 636 pixels.
        Canvas(photo).apply { drawColor(Color.rgb(60, 60, 60)); rotate(7f, 800f, 600f); drawBitmap(DepositHost.photo(false, 1600, 1200, RectF(.1f, .235f, .9f, .765f)), 0f, 0f, null) }
        // This crop is taller than the front's, 0.15 to 0.85 of the height, which is 840 of 1200
        // pixels. The front's output size is passed as the target rect.
        val back = VIPLibrary().processPhoto(photo, Rect(0, 0, front.width, front.height), crop, .5f)
        // Only the width is compared, so the back's height is free to differ from the front's.
        assertEquals(front.width, (back["imageBW"] as Bitmap).width)
    }

    @Test
    fun aStoredImageThatDoesNotDecodeGivesTheScrubberNoThumbnail() {
        val host = DepositHost.start()
        // The view model is taken from the host's first fragment, so the test reads the same
        // LiveData that this fragment's view model holds.
        val items = ViewModelProvider(host.supportFragmentManager.fragments[0])[DepositViewModel::class.java].getDepositItems()!!
        DepositHost.until { items.value?.size == 1 }
        val item = items.value!![0]
        val notAPhoto = "not a photo".toByteArray()
        // Both the front and the back images are replaced with bytes that are not an image.
        DepositModel.getInstance().updateItemImages(item, notAPhoto, notAPhoto)
        var thumbnail: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        var ready = false
        // As the image scrubber asks for its thumbnails: a sampled decode to a width.
        DepositModel.getInstance().getItemImage(item, DepositItem.RDCImageType.FRONTCOLOR, 108, object : DepositItem.ImageBitmapCallback {
            override fun onBitmapReady(bitmap: Bitmap?) {
                thumbnail = bitmap
                ready = true
            }
        })
        DepositHost.until { ready }
        assertNull(thumbnail)
    }
}
