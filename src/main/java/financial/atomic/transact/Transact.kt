/*
 * Transact is an emitter of JSON events that owns a lazily built chain of Muppet, browser and
 * page, plus an AutomationController bridge. On construction it launches a main-dispatcher
 * coroutine that does four things in order: it waits for bridge setup, registers handlers,
 * initializes and navigates the page, then starts the session. Registered handlers either hand
 * events to dedicated handler objects or rebroadcast CLOSE, FINISH, OPEN_URL and DATA_REQUEST as
 * broadcasts limited to this package. dispatchNativeEvent sends events back into the page as
 * JavaScript CustomEvents. The companion object starts TransactActivity with the serialized config
 * and registers or unregisters the broadcast receiver.
 */
package financial.atomic.transact

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View

import androidx.core.app.ActivityOptionsCompat

import financial.atomic.auth.AutomationController
import financial.atomic.bridge.EmitterProvider
import financial.atomic.bridge.PageSetupBlock
import financial.atomic.bridge.PreferenceStore
import financial.atomic.bridge.TransactEventHandler
import financial.atomic.bridge.TransactEventResponder
import financial.atomic.encoding.isNightMode
import financial.atomic.muppet.Browser
import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Muppet
import financial.atomic.muppet.Page
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import financial.atomic.web.PageLoaderBlock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

@Suppress("UNUSED")
class Transact(
    val context: Context,
    config: Config
) : Emitter<JSONObject>() {
    internal val tag = "Transact"

    /**
     * When the caller gives no theme, a theme is filled in from the device's night mode at
     * construction time. A given theme is kept unchanged. The later members read this.config, not
     * the constructor parameter.
     */
    private val config = if (config.theme == null) {
        config.copy(theme = Config.Theme(
            dark = context.isNightMode()
        ))
    } else {
        config
    }

    /**
     * None of these are built at construction. The init coroutine first reads bridge, which builds
     * browser and therefore muppet. page is built later, on its first use in initialize.
     */
    private val muppet: Muppet by lazy { Muppet(context, "transact", this.config.webContentsDebuggingEnabled) }
    private val browser: Browser by lazy { muppet.createBrowser() }
    internal val page: Page by lazy { browser.addPage(PageLoaderBlock(this)) }
    /**
     * clearCookies comes from the resolved config, so it matches what launch puts in the intent.
     */
    private val bridge: AutomationController by lazy { AutomationController(this, browser, clearCookies = this.config.clearCookies) }

    /**
     * This provider is attached to the page under the name TransactEvents in initialize.
     */
    val eventHandler: EmitterProvider = EmitterProvider(this)

    enum class Error(val value: String) {
        NAVIGATION_ERROR("navigation-error"),
        SIGNATURE_ERROR("signature-error");
    }

    enum class Event(val value: String) {
        CLOSE("atomic-transact-close"),
        FINISH("atomic-transact-finish"),
        INTERACTION("atomic-transact-interaction"),
        OPEN_URL("atomic-transact-open-url"),
        DATA_REQUEST("atomic-transact-data-request"),
        AUTOMATION_HANDOFF("atomic-transact-automation-handoff"),
        AUTH_POLL("auth-poll"),
        DISMISS("atomic-transact-dismiss"),
        DOM_POLL("dom-poll"),
        EVALUATE_ON_DEVICE("evaluate-on-device"),
        EVALUATE_RESPONSE("sdk-evaluate-response"),
        EXIT_AUTH("sdk-exit-auth"),
        LOG("sdk-log"),
        INTERNAL_LOG("internal-log"),
        INTERNAL_INTERCEPTED_REQUEST("internal-intercepted-request"),
        INTERCEPTED_REQUEST("sdk-intercepted-request"),
        NATIVE_EVENT("sdk-native-event"),
        NATIVE_NAVIGATE("native-navigate"),
        NATIVE_NAVIGATE_FINISHED("sdk-native-navigate-finished"),
        NATIVE_NETWORK_REQUEST("native-network-request"),
        NATIVE_NETWORK_RESPONSE("native-network-response"),
        NATIVE_HIDE("native-hide"),
        NATIVE_SHOW("native-show"),
        NETWORK_REQUEST_ON_DEVICE("network-request-on-device"),
        NETWORK_RESPONSE("sdk-network-response"),
        RR_WEB("rrweb-event"),
        RR_WEB_RESPONSE("sdk-rrweb-event"),
        SDK_ERROR("sdk-error"),
        STORAGE_GET("storage-get"),
        STORAGE_PUT("storage-put"),
        STORAGE_RESPONSE("sdk-storage-response"),
        UPDATE_URL("sdk-update-url"),
        UPDATE_DOM_STATE("sdk-update-dom-state"),
        USER_AUTHENTICATED("sdk-user-authenticated");

        companion object {
            /**
             * This is a linear search over the string values, not the constant names. For example,
             * "sdk-log" gives LOG, while "LOG" throws IllegalArgumentException with no message.
             */
            fun findByValue(value: String): Event = Event.values().firstOrNull { it.value == value } ?: throw IllegalArgumentException()
        }
    }

    enum class SecurityLevel(val value: String) {
        HIGH_RISK("high-risk"),
        DEFAULT("default");
    }

    /**
     * Main is the default dispatcher, and the setup in init runs on it: it builds the WebViews.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    internal val delegate: PreferenceStore by lazy {
        PreferenceStore(this)
    }

    /**
     * All steps run in sequence within one coroutine. Handlers are registered before initialize
     * navigates, and startSession runs only after initialize returns. Cancelling scope in destroy
     * stops whatever steps have not yet run.
     */
    init {
        this.scope.launch {
            bridge.awaitSetUp()

            this@Transact.registerHandlers()
            this@Transact.initialize(this@Transact.config)
            this@Transact.startSession()
        }
    }

    /**
     * Most handlers are method references on a new handler object that holds this Transact.
     * HideEventHandler and DomStateEventHandler are passed as function objects themselves, because
     * they implement the suspend function type.
     */
    private suspend fun registerHandlers() {
        this.onRemovable(Event.UPDATE_URL, false, handler = UpdateUrlHandler(this)::invoke)
        this.onRemovable(Event.AUTOMATION_HANDOFF, false, handler = TransactEventResponder(this)::respond)
        this.onRemovable(Event.USER_AUTHENTICATED, false, handler = UserAuthenticatedHandler(this)::invoke)
        this.onRemovable(Event.EVALUATE_RESPONSE, false, handler = EvaluateResponseHandler(this)::invoke)
        this.onRemovable(Event.NETWORK_RESPONSE, false, handler = NetworkResponseHandler(this)::invoke)
        this.onRemovable(Event.NATIVE_NAVIGATE_FINISHED, false, handler = NativeNavigateFinishedHandler(this)::invoke)
        this.onRemovable(Event.NATIVE_NETWORK_RESPONSE, false, handler = NativeNetworkResponseHandler(this)::invoke)
        this.onRemovable(Event.NATIVE_SHOW, false, handler = NativeShowHandler(this)::invoke)
        this.onRemovable(Event.NATIVE_HIDE, false, handler = HideEventHandler(this))
        this.onRemovable(Event.UPDATE_DOM_STATE, false, handler = DomStateEventHandler(this))
        this.onRemovable(Event.RR_WEB, false, handler = WebResponseHandler(this)::invoke)
        this.onRemovable(Event.INTERNAL_INTERCEPTED_REQUEST, false, handler = InterceptedRequestHandler(this)::invoke)
        this.onRemovable(Event.INTERNAL_LOG, false, handler = LogHandler(this)::invoke)
        this.onRemovable(Event.STORAGE_RESPONSE, false, handler = StorageResponseHandler(this)::invoke)
        this.onRemovable(Event.INTERACTION, false, handler = TransactEventHandler(this)::handle)
        this.onRemovable(Event.SDK_ERROR, false, handler = SdkErrorHandler(this)::invoke)
        // These events are forwarded to the app as broadcasts
        this.onRemovable(Event.CLOSE, false, handler = ::broadcastEvent)
        this.onRemovable(Event.FINISH, false, handler = ::broadcastEvent)
        this.onRemovable(Event.OPEN_URL, false, handler = ::broadcastEvent)
        this.onRemovable(Event.DATA_REQUEST, false, handler = ::broadcastEvent)
    }

    /**
     * The bridge is hidden first, and then the page is started. In init, this runs only after the
     * page has been set up and has navigated.
     */
    internal suspend fun startSession() {
        this.bridge.hide()
        this.page.start()
    }

    private suspend fun initialize(config: Config) {
        // The URL is the environment URL, then /initialize/, then the config's JSON. For example,
        // base B gives B/initialize/ followed by that JSON text.
        val url = "${config.environment.url}/initialize/${config.toJson()}"
        val page = this.page

        // The page must be attached and ready before anything is bound to it. The event provider
        // and the started listener are bound next, and navigation comes last, so both are in place
        // when loading begins.
        page.awaitAttached(true)
        page.awaitReady(true)
        page.attachEvents("TransactEvents", this.eventHandler)
        // PageSetupBlock runs on the page's started event. It receives this page and the resolved
        // config.
        page.onRemovable(Page.Event.started, false, PageSetupBlock(this, page, config))
        page.navigate(url)
    }

    /**
     * The order is: destroy the page, reload the bridge, then cancel the scope. If init has not
     * yet built page or bridge, these lazy accesses create them first.
     */
    fun destroy() {
        this.page.destroy()
        this.bridge.reload()
        this.scope.cancel()
    }

    fun getWebView(): View {
        // Reading browser builds it, and muppet along with it, if no earlier access did.
        return this.browser.view
    }

    // Mutators / other public methods

    fun dispatchNativeEvent(type: String, payload: JSONObject = JSONObject()) {
        // JSONObject.quote turns type into a JavaScript string literal. The payload's JSON text is
        // inlined as an object literal. For example, type native-hide with payload {"a":1}
        // dispatches sdk-native-event on document.body with detail {name:"native-hide",
        // payload:{"a":1}}. The default payload gives payload:{}. The result callback ignores the
        // result.
        this.page.evaluate("""
            document.body.dispatchEvent(
                new CustomEvent('${Event.NATIVE_EVENT.value}', {
                    detail: { name: ${JSONObject.quote(type)}, payload: $payload }
                })
            )
        """) {}
    }

    /**
     * This suspends until the bridge has handled the payload.
     */
    suspend fun bridgeRequest(payload: JSONObject) {
        this.bridge.handleEvent(payload)
    }

    internal fun broadcastEvent(event: Emitter.Event<*>) {
        Event.valueOf(event.type)
        // When data is null, an empty object is sent, so the data extra becomes the string {}.
        val data = event.data ?: JSONObject()
        val intent = Intent(EVENT_ACTION)
        // setPackage limits delivery to receivers in the app's own package.
        intent.setPackage(context.applicationContext.packageName)
        intent.putExtra("type", event.type)
        intent.putExtra("data", data.toString())
        context.sendBroadcast(intent)
    }

    companion object {
        /**
         * broadcastEvent sends with this action, and registerReceiver filters on it, so the two
         * must stay equal.
         */
        internal val EVENT_ACTION = "financial.atomic.transact.EVENT"

        /**
         * The config is copied with the given environment and then launched without a receiver and
         * without extra flags.
         */
        fun launchWithEnvironment(
            context: Context,
            config: Config,
            environment: Config.Environment
        ) = this.launch(
            context,
            config.copy(environment = environment)
        )

        fun launch(
            context: Context,
            config: Config,
            eventReceiver: TransactBroadcastReceiver? = null,
            flags: Int = 0
        ) {
            // The night-mode theme is always computed, but it is used only when config.theme is
            // null.
            val theme = Config.Theme(
                dark = context.isNightMode()
            )

            // Re-register the receiver only when one is given
            eventReceiver?.let {
                // Unregistering first means a receiver passed on repeated launches is not
                // registered twice. For a receiver that is not yet registered, unregisterReceiver
                // ignores the resulting error.
                this.unregisterReceiver(context, it)
                this.registerReceiver(context, it)
            }

            val intent = Intent(context, TransactActivity::class.java)

            // Caller flags are OR'd onto the intent's existing flags. The default of 0 leaves them
            // unchanged.
            intent.flags = (intent.flags or flags)
            intent.putExtra("environment", config.environment.name)
            // The token extra carries the config JSON with a theme always present. The environment
            // extra holds the enum name.
            intent.putExtra("token", config.copy(theme = config.theme ?: theme).toJson())
            intent.putExtra("clearCookies", config.clearCookies)

            // Fade in/out transition into the activity
            context.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(
                context,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            ).toBundle())
        }

        fun registerReceiver(context: Context, eventReceiver: TransactBroadcastReceiver) {
            // From API 33 on, the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it. Older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(
                    eventReceiver, IntentFilter(EVENT_ACTION), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(eventReceiver, IntentFilter(EVENT_ACTION))
            }
        }

        fun unregisterReceiver(context: Context, eventReceiver: TransactBroadcastReceiver) {
            // Android throws IllegalArgumentException for a receiver that is not registered.
            // Catching it makes this call a no-op in that case.
            try {
                context.unregisterReceiver(eventReceiver)
            } catch (err: IllegalArgumentException) {
                // do nothing
            }
        }
    }
}
