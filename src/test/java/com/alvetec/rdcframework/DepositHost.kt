package com.alvetec.rdcframework

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.alvetec.rdcframework.api.RDCAccountTypes
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.api.RDCFramework
import com.alvetec.rdcframework.api.RDCParameters
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.viplibrary.VIPLibrary
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DepositServerStandIn
import java.time.Duration

/**
 * Hosts the deposit framework the way com.jalretia.AlvetecDepositActivity does (RDCFramework reset and initialize,
 * parameters with the account, settings and schema, createFragment into the activity's container), in a plain
 * AppCompatActivity until the app compiles, against a fresh deposit server stand-in.
 */
object DepositHost {
    const val MEMBER = "100200"
    lateinit var server: DepositServerStandIn

    fun start(registered: Boolean = true): AppCompatActivity {
        server = DepositServerStandIn.start()
        if (registered) server.register(MEMBER)
        val context = RuntimeEnvironment.getApplication()
        RDCFramework.reset()
        RDCFramework.initialize(context)
        val parameters = RDCParameters()
        parameters.depositAccounts.add(RDCDepositAccount().apply {
            userName = "Pat Sample"; userEmail = "pat@example.com"; requestor = "sacu"; routing = "211489656"; member = MEMBER
            account = "100200-S1"; accountType = RDCAccountTypes.CHECKING; accountTitle = "Checking"; timestamp = 1700000000L
            session = "a1b2c3"; mac = "0123456789abcdef0123456789abcdef"
        })
        parameters.settings.isTestMode = true
        parameters.settings.serverUrl = "https://test.member-data.com"
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        val activity = controller.get()
        activity.setTheme(R.style.RDCTheme)
        controller.create()
        val container = FrameLayout(activity).apply { id = 0x7f0f0001 }
        activity.setContentView(container)
        activity.supportFragmentManager.beginTransaction().replace(container.id, RDCFramework.createFragment(activity, parameters)).commitNow()
        controller.start().resume().visible()
        return activity
    }

    /**
     * What the camera sees: a width x height view of a dark table with the front (lines of text, the MICR line) or
     * the back (endorsement strokes at the right end) of a check filling the fractions check of it.
     */
    fun photo(front: Boolean, width: Int, height: Int, check: RectF?): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(60, 60, 60))
        if (check == null) return bitmap
        val r = RectF(check.left * width, check.top * height, check.right * width, check.bottom * height)
        val w = r.width()
        val h = r.height()
        val paint = Paint()
        paint.color = Color.WHITE
        canvas.drawRect(r, paint)
        paint.color = Color.BLACK
        if (front) {
            for (i in 0 until 6) canvas.drawRect(r.left + w * .05f, r.top + h * (.1f + i * .1f), r.left + w * (.55f - i * .04f), r.top + h * (.128f + i * .1f), paint)
            for (i in 0 until 40) canvas.drawRect(r.left + w * (.06f + i * .02f), r.top + h * .89f, r.left + w * (.0725f + i * .02f), r.top + h * .93f, paint)
        } else {
            for (i in 0 until 12) canvas.drawRect(r.left + w * (.81f + i * .0125f), r.top + h * (.1f + (i % 3) * .07f), r.left + w * (.815f + i * .0125f), r.top + h * .8f, paint)
            canvas.drawRect(r.left + w * .79f, r.top + h * .07f, r.left + w * .793f, r.top + h * .93f, paint)
        }
        return bitmap
    }

    /** Front and back of a check on the item, as CameraActivity leaves them: analysed, stored, sent. */
    fun capture(deposit: Deposit, item: DepositItem) {
        val crop = RectF(.05f, .25f, .95f, .75f)
        val front = VIPLibrary().processPhoto(photo(true, 1600, 1200, crop), null, crop, .5f)
        val size = front["imageBW"] as Bitmap
        val back = VIPLibrary().processPhoto(photo(false, 1600, 1200, crop), Rect(0, 0, size.width, size.height), crop, .5f)
        DepositModel.getInstance().updateItemImages(item, front["imageBWData"] as ByteArray, front["imageColorData"] as ByteArray)
        DepositModel.getInstance().storeItemImages(item, back["imageBWData"] as ByteArray, back["imageColorData"] as ByteArray)
        AppExecutors.getInstance().diskIO.execute {
            NetworkQueue.getOrCreate().sendDepositItemUpdate(deposit, item, RDCDepositItemUpdateOperationType.FRONTIMAGEONLY, null)
            NetworkQueue.getOrCreate().sendDepositItemUpdate(deposit, item, RDCDepositItemUpdateOperationType.BACKIMAGEONLY, null)
        }
    }

    /** Lets the app's threads, the stand-in and the main looper (its clock too) run until done() holds. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
