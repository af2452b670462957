package com.alvetec.rdcframework

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import androidx.appcompat.app.AppCompatActivity
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.viplibrary.VIPLibrary
import com.jalretia.AlvetecDepositActivity
import com.jalretia.BankingApplication
import com.jalretia.MainScreen
import com.jalretia.WebViewA3
import financial.atomic.KeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.DepositServerStandIn
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The deposit screen as the app opens it: the bank page's launchNativeRdc on the main screen starts
 * AlvetecDepositActivity, which hosts the framework, against a fresh deposit server stand-in.
 */
object DepositHost {
    const val MEMBER = "100200"
    lateinit var server: DepositServerStandIn
    lateinit var main: MainScreen
    lateinit var screen: ActivityController<AlvetecDepositActivity>

    /** The scripts the app hands the bank page (the page's side: its WebView keeps them all). */
    val scripts = mutableListOf<String>()

    /**
     * The deposit screen over a main screen whose page offers [accounts] accounts, with the framework as a fresh start
     * of the app finds it: work an earlier test left running ends first, then the app's own reset (initRdc).
     */
    fun start(registered: Boolean = true, accounts: Int = 1): AppCompatActivity {
        KeyStoreStandIn.install()
        val executors = AppExecutors.getInstance()
        val network = executors.networkIO as ThreadPoolExecutor
        val networkIdle = { network.activeCount == 0 && network.queue.isEmpty() }
        until {
            val ran = CountDownLatch(2)
            executors.diskIO.execute { ran.countDown() }
            executors.imageProcessing.execute { ran.countDown() }
            networkIdle() && ran.await(20, TimeUnit.SECONDS) && networkIdle() && shadowOf(Looper.getMainLooper()).isIdle
        }
        AlvetecDepositActivity.initRdc(RuntimeEnvironment.getApplication())
        server = DepositServerStandIn.start()
        if (registered) server.register(MEMBER)
        main = MainScreen()
        scripts.clear()
        val page = object : WebViewA3(main.activity, null) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
                scripts += script
                super.evaluateJavascript(script, callback)
            }
        }
        main.activity.addContentView(page, ViewGroup.LayoutParams(0, 0))
        BankingApplication.setWebView(page)
        return open(accounts)
    }

    /** The page's launchNativeRdc on the main screen, and the deposit screen it starts. */
    fun open(accounts: Int = 1): AppCompatActivity {
        val data = (1..accounts).joinToString(",") {
            """{"userName":"Pat Sample","userEmail":"pat@example.com","requestor":"sacu","routing":"211489656","member":"$MEMBER",
            "account":"100200-S$it","accountType":"2","accountTitle":"Account $it","timeStamp":"1700000000","session":"a1b2c3",
            "MAC":"0123456789abcdef0123456789abcdef","accountId":"acct-$it"}"""
        }
        main.activity.launchNativeRdc("""{"dataType":"ALVETEC_V9","rdcSettings":{"showDepositLimitAlways":false,"fiType":"Credit Union"},"data":[$data]}""")
        val intent = shadowOf(main.activity).nextStartedActivityForResult.intent
        screen = Robolectric.buildActivity(AlvetecDepositActivity::class.java, intent).setup()
        return screen.get()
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

    /** Front and back of a check on the item, as CameraActivity leaves them: analysed, stored, sent (nothing pending). */
    fun capture(deposit: Deposit, item: DepositItem) {
        val crop = RectF(.05f, .25f, .95f, .75f)
        val front = VIPLibrary().processPhoto(photo(true, 1600, 1200, crop), null, crop, .5f)
        val size = front["imageBW"] as Bitmap
        val back = VIPLibrary().processPhoto(photo(false, 1600, 1200, crop), Rect(0, 0, size.width, size.height), crop, .5f)
        DepositModel.getInstance().updateItemImages(item, front["imageBWData"] as ByteArray, front["imageColorData"] as ByteArray)
        DepositModel.getInstance().storeItemImages(item, back["imageBWData"] as ByteArray, back["imageColorData"] as ByteArray)
        val sent = AtomicInteger()
        val counted = object : NetworkQueue.NetworkQueueCallback {
            override fun onSuccess() { sent.incrementAndGet() }
            override fun onError(error: Exception) {}
        }
        AppExecutors.getInstance().diskIO.execute {
            NetworkQueue.getOrCreate().sendDepositItemUpdate(deposit, item, RDCDepositItemUpdateOperationType.FRONTIMAGEONLY, counted)
            NetworkQueue.getOrCreate().sendDepositItemUpdate(deposit, item, RDCDepositItemUpdateOperationType.BACKIMAGEONLY, counted)
        }
        until { sent.get() == 2 && NetworkQueue.getOrCreate().getPendingCount() == 0 }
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
