/*
 * Shows the registration terms or a status message in a WebView, chosen by the registration status
 * held on the DepositModel singleton. onCreate styles the approve/decline bar only for
 * UNREGISTERED, configures the toolbar and WebView, then sends each status to a show method or to
 * checkRegistration. Every path ends in loadHtml, which wraps a title and body in a full HTML page
 * with a stylesheet from buildStyleSheet. The WebChromeClient reveals the WebView and copies the
 * page title once loading reaches 100. onCreate must run first, since it assigns the nullable
 * fields that every other method dereferences with !!.
 */
package com.alvetec.rdcframework.activities

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.dialogs.WorkingDialog
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.utility.EventManager
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewUtils

class RegistrationActivity : AppCompatActivity() {
    /**
     * Set to this in onCreate and used wherever an Activity context is needed, including inside
     * the anonymous callbacks.
     */
    private var activity: RegistrationActivity? = null
    private var model: DepositModel? = null
    private var schema: UISchema? = null
    private var bottomBar: LinearLayout? = null
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    
    /**
     * On API 29 and above, the WebView picks colors through the prefers-color-scheme media query.
     * Below that, the colors are fixed when the string is built, so they follow the night mode in
     * effect at the time loadHtml runs.
     */
    private fun buildStyleSheet(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Newer WebViews follow the system dark style through prefers-color-scheme
            "<style type=\"text/css\">body { font-family: sans-serif; font-size: small; margin: 16pt; } h1 { font-size: 110%; } p { font-size: medium; } @media (prefers-color-scheme: dark) { body { background-color: black!important; color: white!important; } } </style>\n"
        } else {
            // We are on an older version of Android which doesn't automatically support the dark style
            val darkStyle: String = if (VIPViewUtils.getNightModeFlags(activity!!) == Configuration.UI_MODE_NIGHT_NO) {
                "background-color: white; color: black;"
            } else {
                "background-color: black; color: white;"
            }
            // Any night-mode value other than UI_MODE_NIGHT_NO gets the black background. %% is
            // escaped for String.format, so the output contains "font-size: 110%;", and %s
            // receives the chosen color pair.
            String.format("<style type=\"text/css\">body { font-family: sans-serif; font-size: small; margin: 16pt; %s } h1 { font-size: 110%%; } p { font-size: medium; } </style>\n", darkStyle)
        }
    }
    
    /**
     * Logs the accept event, shows the working dialog and sends the acceptance. Success and error
     * both queue the same runnable on the main thread, so the next screen depends only on the
     * model's status when the runnable runs, not on which callback fired.
     */
    private fun acceptTerms() {
        EventManager.sendEvent(EventManager.RDCUserEvents.viewTermsAccept)
        
        val working: String = resources.getString(R.string.j0)
        WorkingDialog.show(activity!!, working)
        NetworkQueue.getOrCreate().sendRegistrationAccept(object : NetworkQueue.NetworkQueueCallback {
            private val runnable = Runnable {
                WorkingDialog.dismiss()
                // REGISTERED closes the activity. PENDING rebuilds the menu and shows the pending
                // page. Any other status keeps the current page, and the bottom bar is hidden in
                // every case.
                if (model!!.getRegistrationStatus() == DepositModel.RDCRegistrationStatus.REGISTERED) {
                    finish()
                } else if (model!!.getRegistrationStatus() == DepositModel.RDCRegistrationStatus.PENDING) {
                    // This makes onCreateOptionsMenu run again, and the exit item is added only
                    // while the status is UNREGISTERED.
                    activity!!.invalidateOptionsMenu()
                    showPendingMessage()
                }
                bottomBar!!.visibility = View.GONE
            }
            
            override fun onSuccess() {
                AppExecutors.getInstance().mainThread.execute(runnable)
            }
            
            override fun onError(e: Exception) {
                AppExecutors.getInstance().mainThread.execute(runnable)
            }
        })
    }
    
    /**
     * The three show methods differ only in the title string. The body comes from loadHtml's
     * fallback, which adds a paragraph only for UNKNOWN status.
     */
    private fun showDisabledMessage() {
        val message = resources.getString(R.string.u)
        loadHtml(message)
        bottomBar!!.visibility = View.GONE
    }
    
    private fun showPendingMessage() {
        val message = resources.getString(R.string.v)
        loadHtml(message)
        bottomBar!!.visibility = View.GONE
    }
    
    private fun showUnknownMessage() {
        val message = resources.getString(R.string.w)
        loadHtml(message)
        bottomBar!!.visibility = View.GONE
    }
    
    private fun checkRegistration() {
        // When registration HTML is already on the model, the page is built from it directly and
        // no network request is made.
        if (model!!.getRegistrationHtml() != null) {
            val message = resources.getString(R.string.x)
            loadHtml(message)
            return
        }

        // Without cached HTML, the EUA is fetched, and the page is loaded with whatever the model
        // holds after either outcome.
        val working = resources.getString(R.string.j0)
        WorkingDialog.show(activity!!, working)
        NetworkQueue.getOrCreate().sendRegistrationGetEUA(object : NetworkQueue.NetworkQueueCallback {
            private val runnable = Runnable {
                // An exception from dismissing the dialog is ignored so that the page still loads.
                try {
                    WorkingDialog.dismiss()
                }
                catch (_ex:Exception) {}

                val message = resources.getString(R.string.x)

                loadHtml(message)
            }

            override fun onSuccess() {
                AppExecutors.getInstance().mainThread.execute(runnable)
            }

            override fun onError(e: Exception) {
                AppExecutors.getInstance().mainThread.execute(runnable)
            }
        })
    }
    
    /**
     * The title argument becomes the page's <title>. The body is the model's registrationHtml if
     * present, otherwise a paragraph for UNKNOWN status, otherwise empty.
     */
    private fun loadHtml(title: String) {
        // Arguments fill the placeholders in order: doctype, the opening html tag, the title, the
        // viewport meta, the stylesheet, then the body. For example, title "Terms" yields
        // <head><title>Terms</title><meta …/> followed by the style block and </head>.
        val html = String.format("""
            %s
            %s
            <head><title>%s</title>%s
            %s</head>
            <body>%s</body></html>
            """.trimIndent() + "\n",
            "<!DOCTYPE html>",
            "<html xmlns=\"http://opengraphprotocol.org/schema/\" lang=\"en\" xml:lang=\"en\">",
            title,
            "<meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, maximum-scale=2.0\" />",
            buildStyleSheet(),
            if (model!!.getRegistrationHtml() != null) {
                model!!.getRegistrationHtml()
            } else if (model!!.getRegistrationStatus() == DepositModel.RDCRegistrationStatus.UNKNOWN) {
                String.format("<p>%s</p>", activity!!.resources.getString(R.string.a))
            } else {
                ""
            }
        )
        // A null base URL means relative links in the generated HTML resolve against about:blank.
        webView!!.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before any helper below dereferences activity!!.
        activity = this
        
        // initialize has to run before getInstance so that the model exists for the status checks
        // that follow.
        DepositModel.initialize(this)
        model = DepositModel.getInstance()
        schema = UISchema.instance
        
        // A positive themeResId is used as the theme resource. setTheme has to run before
        // setContentView to affect the inflated views.
        if (schema!!.themeResId > 0) {
            setTheme(schema!!.themeResId)
        }
        
        setContentView(R.layout.f)
        
        // If user has not yet provided approval, then show the terms and conditions
        bottomBar = findViewById(R.id.e)
        if (model!!.getRegistrationStatus() == DepositModel.RDCRegistrationStatus.UNREGISTERED) {
            val approve = findViewById<MaterialButton>(R.id.u0)
            val decline = findViewById<MaterialButton>(R.id.v0)
            bottomBar!!.setBackgroundColor(schema!!.getPrimaryColor(this))
            
            approve.setTextColor(schema!!.getHighlightColor(this))
            decline.setTextColor(schema!!.getHighlightColor(this))
            
            schema!!.styleButton(this, approve, false)
            schema!!.styleButton(this, decline, false)
            
            // The typeface is applied only when the schema supplies one, so otherwise the buttons
            // keep their default font.
            schema!!.buttonTypeface?.let {
                approve.setTypeface(it)
                decline.setTypeface(it)
            }
            
            approve.setOnClickListener { acceptTerms() }
            decline.setOnClickListener {
                // Declining logs the event and closes the activity without any network call.
                EventManager.sendEvent(EventManager.RDCUserEvents.viewTermsDecline)
                finish()
            }
        } else {
            bottomBar!!.visibility = View.GONE
        }
        
        // Configure the toolbar
        val toolbar = findViewById<Toolbar>(R.id.G0)
        
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            // The up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        VIPViewUtils.styleToolbar(this, toolbar)
        
        // This is a placeholder title; the WebChromeClient replaces it with the page's <title>
        // once loading finishes.
        activity!!.title = resources.getString(R.string.p0)
        
        // Configure the webview progress bar, and view
        progressBar = findViewById(R.id.t0)
        webView = findViewById(R.id.J0)
        // The WebView stays hidden behind the progress bar until progress reaches 100. If no page
        // is ever loaded, it stays hidden.
        webView!!.visibility = View.INVISIBLE
        
        // Configure the webview settings
        val webSettings = webView!!.settings
        // LOAD_NO_CACHE makes the WebView fetch every resource from the network instead of the
        // cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.builtInZoomControls = true
        webSettings.setSupportZoom(true)
        webSettings.javaScriptEnabled = true
        VIPViewUtils.applyForceDark(this, webSettings)
        
        // Listen for progress changes on the webview
        webView!!.webChromeClient = object : WebChromeClient() {
            // Tracks the previous value so the reveal runs once for consecutive 100 reports. For
            // the sequence 40, 100, 100, only the first 100 hides the bar and sets the title.
            private var lastProgress = 0
            
            override fun onProgressChanged(view: WebView, progress: Int) {
                progressBar!!.progress = progress
                if (progress >= 100 && progress != lastProgress) {
                    progressBar!!.visibility = View.GONE
                    webView!!.visibility = View.VISIBLE
                    
                    // Dynamically set the activity title based on the webpage title
                    val webViewTitle = webView!!.title
                    if (webViewTitle != null) {
                        // This assigns the Activity's title, so the string passed to loadHtml ends
                        // up as the screen title.
                        title = webViewTitle
                    }
                }
                lastProgress = progress
            }
        }
        
        webView!!.webViewClient = object : WebViewClient() {
            // Covers the newer error callback and shows the description in a toast.
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                super.onReceivedError(view, req, rerr)
                Toast.makeText(activity!!, "Error Loading Registration: " + rerr.description, Toast.LENGTH_SHORT).show()
            }
            
            // Covers the older error callback, which passes the description as a String.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(activity!!, "Error Loading Registration: $description", Toast.LENGTH_SHORT).show()
            }
            
            // Let the WebView load every URL itself
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false keeps link navigation inside this WebView instead of handing it
                // to another app.
                return false
            }
        }
        
        // Show the content for the current registration status
        when (model!!.getRegistrationStatus()) {
            DepositModel.RDCRegistrationStatus.DISABLED -> showDisabledMessage()
            // Both statuses go through checkRegistration, which differs from the other branches
            // only in its title and in fetching the EUA when no HTML is cached. Statuses not
            // listed load nothing.
            DepositModel.RDCRegistrationStatus.REGISTERED, DepositModel.RDCRegistrationStatus.UNREGISTERED -> checkRegistration()
            DepositModel.RDCRegistrationStatus.PENDING -> showPendingMessage()
            DepositModel.RDCRegistrationStatus.UNKNOWN -> showUnknownMessage()
            else -> {}
        }
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (model!!.getRegistrationStatus() == DepositModel.RDCRegistrationStatus.UNREGISTERED) {
            // Show the exit item while the terms are awaiting acceptance
            val item = menu.add(Menu.NONE, 1103, 1, resources.getString(R.string.o))
            if (schema!!.hasTint()) {
                // With a tint, the drawable is recolored with the schema's bar button color;
                // otherwise the untinted resource is used.
                item.icon = VIPViewUtils.getTintedDrawable(this, R.drawable.g, UISchema.instance.getBarButtonColor(this))
            } else {
                item.setIcon(R.drawable.g)
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        }
        // Returning true displays the menu, even when no item was added.
        return true
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow and the exit item both close the activity.
            android.R.id.home,
            1103 -> {
                finish()
                return false
            }
        }
        return false
    }
}
