/*
 * Gathers the settings for a session and turns them into a single string through toJson. Callers
 * either pass individual options or pass a ready token string. Individual options are folded,
 * together with platform details and inSdk, into a private serializable TokenData. A token string
 * is returned by toJson unchanged. TokenData, Deeplink and Search keep some enum fields transient,
 * and their init blocks copy those fields into private string properties, which are what
 * kotlinx.serialization writes. tokenData is built once in the constructor, so toJson only ever
 * sees the values given at construction.
 */
package financial.atomic.transact

import android.os.Build
import financial.atomic.bridge.JSONObjectSerializer
import financial.atomic.encoding.encodeString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Primary constructor. It is the only way to set tasks and token together with the other options.
 * operation is passed to TokenData as given, so if it is left null here, the output falls back to
 * the product name in TokenData's init.
 */
data class Config(
    val publicToken: String,
    val product: Product,
    val operation: Product? = null,
    val environment: Environment = Environment.PRODUCTION,
    val tasks: List<Task>? = null,
    val linkedAccount: String? = null,
    val additionalProduct: Product? = null,
    val distribution: Distribution? = null,
    val theme: Theme? = null,
    val deeplink: Deeplink? = null,
    val metadata: JSONObject? = null,
    val language: Language? = null,
    val search: Search? = null,
    val handoff: List<Handoff>? = null,
    val experiments: Experiments? = null,
    val nativeAuthentication: Boolean = true,
    val clearCookies: Boolean = false,
    val webContentsDebuggingEnabled: Boolean = false,
    val scope: Scope = Scope.NONE,
    val sessionContext: String? = null,
    val token: String? = null,
    val customer: Customer? = null,
) {
    /**
     * Overload with no tasks and no token, so toJson always serializes tokenData. When operation
     * is omitted it becomes product: for example, product SWITCH gives operation SWITCH.
     */
    constructor(
        publicToken: String,
        product: Product,
        environment: Environment = Environment.PRODUCTION,
        linkedAccount: String? = null,
        additionalProduct: Product? = null,
        distribution: Distribution? = null,
        theme: Theme? = null,
        deeplink: Deeplink? = null,
        metadata: JSONObject? = null,
        language: Language? = null,
        search: Search? = null,
        handoff: List<Handoff>? = null,
        experiments: Experiments? = null,
        nativeAuthentication: Boolean = true,
        clearCookies: Boolean = false,
        webContentsDebuggingEnabled: Boolean = false,
        scope: Scope = Scope.NONE,
        sessionContext: String? = null,
        operation: Product? = null,
        customer: Customer? = null,
    ) : this(
        publicToken = publicToken,
        product = product,
        operation = operation ?: product,
        environment = environment,
        tasks = null,
        linkedAccount = linkedAccount,
        additionalProduct = additionalProduct,
        distribution = distribution,
        theme = theme,
        deeplink = deeplink,
        metadata = metadata,
        language = language,
        search = search,
        handoff = handoff,
        experiments = experiments,
        nativeAuthentication = nativeAuthentication,
        clearCookies = clearCookies,
        webContentsDebuggingEnabled = webContentsDebuggingEnabled,
        scope = scope,
        sessionContext = sessionContext,
        token = null,
        customer = customer,
    )

    /**
     * environment must match an Environment constant name exactly, or Environment.valueOf throws
     * IllegalArgumentException: "SANDBOX" works, but "sandbox" throws. product is NONE and the
     * other options keep their defaults, because toJson returns the token instead of tokenData.
     */
    constructor(
        token: String,
        environment: String,
        clearCookies: Boolean = false,
        webContentsDebuggingEnabled: Boolean = false,
        nativeAuthentication: Boolean = true,
    ) : this(
        publicToken = "",
        product = Product.NONE,
        environment = Environment.valueOf(environment),
        nativeAuthentication = nativeAuthentication,
        clearCookies = clearCookies,
        webContentsDebuggingEnabled = webContentsDebuggingEnabled,
        token = token,
    )

    /**
     * Task as callers give it; tokenData converts each one into a TaskData.
     */
    @Serializable
    data class Task(
        val product: Product,
        val distribution: Distribution? = null,
        val operation: Product? = null,
        val forms: List<String>? = null,
    )

    /**
     * Wire form of Task, with product and operation as lowercase enum names: Product.SWITCH
     * becomes "switch". A null operation stays null here, with no fallback to product.
     */
    @Serializable
    data class TaskData(
        val product: String,
        val distribution: Distribution? = null,
        val operation: String? = null,
        val forms: List<String>? = null,
    )

    enum class Environment(val url: String) {
        PRODUCTION("https://transact.atomicfi.com"),
        SANDBOX("https://transact-sandbox.atomicfi.com"),
        LOCAL("http://local.atomicfi.com:4545")
    }

    /**
     * These strings are what TokenData writes in its handoff list; for example, EXIT_PROMPT is
     * sent as "exit-prompt".
     */
    enum class Handoff(val value: String) {
        EXIT_PROMPT("exit-prompt"),
        AUTHENTICATION_SUCCESS("authentication-success"),
        HIGH_LATENCY("high-latency")
    }

    /**
     * Product names are lowercased by TokenData and by the task mapping before they are written.
     */
    enum class Product {
        NONE,
        BALANCE,
        DEPOSIT,
        ENROLL,
        PRESENT,
        TAX,
        SWITCH,
        VERIFY,
        IDENTIFY,
        WITHHOLD,
    }

    @Serializable
    data class Customer(
        val name: String? = null,
    )

    @Serializable
    data class Deeplink(
        @Transient
        val step: Step = Step.EMPTY,
        val companyId: String? = null,
        val connectorId: String? = null,
        val companyName: String? = null,
    ) {
        // The step is sent as its string value, always taken from the transient step
        @SerialName("step")
        private var stepName: String = Step.EMPTY.value

        /**
         * stepName's initializer equals Step.EMPTY.value. So a deeplink whose step is EMPTY has no
         * step key in the output, because the default Json skips properties equal to their
         * defaults.
         */
        init {
            stepName = step.value
        }

        enum class Step(val value: String) {
            SEARCH_COMPANY("search-company"),
            SEARCH_PAYROLL("search-payroll"),
            LOGIN_COMPANY("login-company"),
            LOGIN_PAYROLL("login-payroll"),
            EMPTY("")
        }
    }

    /**
     * Serialized as is, so Type and Action are written by their lowercase constant names. For
     * example, type percent with amount 10.0 and no action gives {"type":"percent","amount":10.0}.
     */
    @Serializable
    data class Distribution(
        val type: Type,
        val amount: Double? = null,
        val action: Action? = null,
        val canUpdate: Boolean? = null,
    ) {
        enum class Type {
            total,
            fixed,
            percent
        }

        enum class Action {
            create,
            update,
            delete
        }
    }

    enum class Language {
        en,
        es
    }

    @Serializable
    data class Experiments(
        val fractionalDeposits: Boolean? = null,
        val unemploymentCarousel: Boolean? = null,
        val manualFallback: Boolean? = null,
    )

    /**
     * Scope values reach the output only through TokenData's scopeValue.
     */
    enum class Scope(val value: String) {
        NONE("none"),
        USER_LINK("user-link"),
        EMPLOYER_LINK("employer-link"),
        PAY_LINK("pay-link")
    }

    @Serializable
    data class Search(
        @Transient
        val tags: List<Tag> = emptyList(),
        @Transient
        val excludedTags: List<Tag> = emptyList(),
    ) {
        // Tags are sent as their string values
        @SerialName("tags")
        private val tagValues: MutableList<String> = mutableListOf()

        @SerialName("excludedTags")
        private val excludedTagValues: MutableList<String> = mutableListOf()

        enum class Tag(val value: String) {
            PAYROLL_PROVIDER("payroll-provider"),
            UNEMPLOYMENT("unemployment"),
            GIG_ECONOMY("gig-economy")
        }

        /**
         * Runs once at construction. With no tags, both lists stay empty and match their
         * initializers, so the default Json leaves out both keys.
         */
        init {
            tags.forEach { tagValues.add(it.value) }
            excludedTags.forEach { excludedTagValues.add(it.value) }
        }
    }

    @Serializable
    data class Theme(
        val brandColor: String? = null,
        val overlayColor: String? = null,
        val dark: Boolean? = null,
    )

    /**
     * Config fills this with name "android" and the device API level for both version fields, for
     * example "33" on API 33.
     */
    @Serializable
    data class Platform(
        val name: String,
        val sdkVersion: String,
        val version: String,
        val systemVersion: String,
    )

    /**
     * The serializable payload. product, operation, scope and handoff are transient, and init
     * turns them into strings. metadata needs JSONObjectSerializer because JSONObject is not a
     * kotlinx-serializable type.
     */
    @Serializable
    data class TokenData(
        val publicToken: String,
        @Transient
        val product: Product = Product.NONE,
        @Transient
        val operation: Product? = product,
        @Transient
        val scope: Scope = Scope.NONE,
        val tasks: List<TaskData>? = null,
        val additionalProduct: Product? = null,
        val linkedAccount: String? = null,
        val distribution: Distribution? = null,
        val deeplink: Deeplink? = null,
        val theme: Theme? = null,
        val language: Language? = null,
        val sessionContext: String? = null,
        @Serializable(with = JSONObjectSerializer::class) val metadata: JSONObject? = null,
        val search: Search? = null,
        @Transient
        val handoff: List<Handoff>? = null,
        val experiments: Experiments? = null,
        val customer: Customer? = null,
        val inSdk: Boolean? = null,
        val platform: Platform,
    ) {
        // Enum fields are sent as their lowercase names or string values
        @SerialName("product")
        private var productName: String = "none"

        @SerialName("operation")
        private var operationName: String = "none"

        @SerialName("handoff")
        private var handoffValues: List<String>? = null

        @SerialName("scope")
        private var scopeValue: String = "none"

        /**
         * Example: product DEPOSIT with operation null gives product "deposit" and operation
         * "deposit". Product NONE gives "none", which equals the initializer, so the product key
         * is dropped from the output; scope NONE is dropped the same way.
         */
        init {
            productName = product.name.lowercase()
            operationName = operation?.name?.lowercase() ?: productName
            scopeValue = scope.value
            // A null handoff leaves handoffValues at its null default, so no handoff key is
            // written. An empty list writes [].
            if (handoff != null) {
                handoffValues = handoff.map { it.value }
            }
        }
    }

    /**
     * Non-null only when a token reaches the primary constructor, as it does through the
     * token-based constructor.
     */
    private val cachedToken: String? = token
    /**
     * Built for every Config, including token-based ones whose toJson never uses it.
     * Build.VERSION.SDK_INT is read once, here.
     */
    private val tokenData: TokenData = TokenData(
        publicToken = publicToken,
        product = product,
        operation = operation,
        scope = scope,
        tasks = tasks?.map { TaskData(it.product.name.lowercase(), it.distribution, it.operation?.name?.lowercase(), it.forms) },
        additionalProduct = additionalProduct,
        linkedAccount = linkedAccount,
        distribution = distribution,
        deeplink = deeplink,
        theme = theme,
        language = language,
        sessionContext = sessionContext,
        metadata = metadata,
        search = search,
        handoff = handoff,
        experiments = experiments,
        customer = customer,
        inSdk = true,
        platform = Platform(
            name = "android",
            sdkVersion = "3.3.2-21",
            version = Build.VERSION.SDK_INT.toString(),
            systemVersion = Build.VERSION.SDK_INT.toString()
        ),
    )

    /**
     * Uses the default Json instance, so any property equal to its default, including nulls whose
     * default is null, is left out before encodeString runs.
     */
    fun toJson(): String {
        // A token passed to the token constructor is returned as is. Otherwise the JSON of
        // tokenData is run through encodeString on every call.
        return this.cachedToken ?: (
            Json.encodeToString(tokenData)
        ).encodeString()
    }
}
