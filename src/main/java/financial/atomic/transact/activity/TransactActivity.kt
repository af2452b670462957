/*
 * Shows the transact flow in one activity. onCreate builds a Config from the launching intent's
 * extras, makes a Transact from it, finishes the activity on the Transact's CLOSE event and shows
 * the Transact's WebView. onDestroy destroys the Transact before the activity goes.
 */
package financial.atomic.transact.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import financial.atomic.transact.Config
import financial.atomic.transact.Transact

/** The screen of the transact flow (Transact.launch): its pages, built from the launch's extras, until it closes. */
class TransactActivity : AppCompatActivity() {
    private lateinit var transact: Transact

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both token and environment must be in the extras: if either is absent, the !! throws
        // here. clearCookies is false when absent.
        val config = Config(
            intent.getStringExtra("token")!!,
            intent.getStringExtra("environment")!!,
            intent.getBooleanExtra("clearCookies", false)
        )
        transact = Transact(this, config)
        transact.on(Transact.Event.CLOSE) { finish() }
        setContentView(transact.getWebView())
    }

    override fun onDestroy() {
        transact.destroy()
        super.onDestroy()
    }
}
