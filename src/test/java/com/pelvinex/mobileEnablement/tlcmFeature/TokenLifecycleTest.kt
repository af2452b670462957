/*
 * Lists a card's tokens and changes their status in two ways. The first goes through
 * VisaTLCMInterfaceFactory.createTLCMInterface. The second goes through the ProvisioningHandler
 * plug-in that ServiceRegistryFacade holds once the androidx.startup provider has run. setUp
 * serves the API host with a PushProvisioningStandIn seeded with two ACTIVE tokens for account-7.
 * Shared listener objects implement both APIs' callbacks and queue every answer, which answer()
 * drains while idling the main looper. The first two tests move one token through SUSPEND, RESUME
 * and DELETE, re-listing after each step to see that only that token changed; the third checks
 * refusals.
 */
package com.pelvinex.mobileEnablement.tlcmFeature

import android.os.Looper
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenDetailsList
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenListRequest
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenStatusRequest
import com.pelvinex.mobileEnablement.pushProvisioning.plugin.ProvisioningHandler
import com.pelvinex.mobileEnablement.pushProvisioning.plugin.TokenDetailsCallback
import com.pelvinex.mobileEnablement.pushProvisioning.plugin.TokenStatusCallback
import com.pelvinex.mobileEnablement.pushProvisioning.registry.ServiceRegistryFacade
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLError
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLErrorType
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLListTokenDetailsRequest
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLOperationReason
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLOperationType
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLTokenDetailsResponse
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLUpdateTokenStatusRequest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PushProvisioningStandIn
import standin.StandIns

/** The token lifecycle through VisaTLCMInterfaceFactory, and through the plug-in that androidx.startup registers. */
@RunWith(RobolectricTestRunner::class)
class TokenLifecycleTest {
    /**
     * Kept as a field so setUp can seed its tokens map, keyed by account id.
     */
    private val server = PushProvisioningStandIn()
    private val answers = LinkedBlockingQueue<Any>()
    /**
     * One object implements both the TLCM listener and the plug-in callback, so the same instance
     * serves either API.
     */
    private val tokenDetails = object : VTLTokenDetailsListener, TokenDetailsCallback {
        override fun listTokenDetailsSuccess(tlcmInterface: VisaTLCMInterface, response: VTLTokenDetailsResponse) { answers.add(response) }
        override fun listTokenDetailsFailure(tlcmInterface: VisaTLCMInterface, error: VTLError) { answers.add(error) }
        override fun getTokenDetailsSuccess(tokenDetails: TokenDetailsList) { answers.add(tokenDetails) }
        override fun getTokenDetailsFailure(error: Exception) { answers.add(error) }
    }
    /**
     * Success through either API queues the same "updated" marker, so both tests assert it alike.
     */
    private val tokenStatus = object : VTLUpdateTokenStatusListener, TokenStatusCallback {
        override fun updateTokenStatusSuccess(tlcmInterface: VisaTLCMInterface) { answers.add("updated") }
        override fun updateTokenStatusFailure(tlcmInterface: VisaTLCMInterface, error: VTLError) { answers.add(error) }
        override fun updateTokenStatusSuccess() { answers.add("updated") }
        override fun updateTokenStatusFailure(error: Exception) { answers.add(error) }
    }

    @Before
    fun setUp() {
        StandIns.serve("api.pelvinex.example", server)
        // The two tokens differ in requestor id, reference id and wallet account id, and both
        // start ACTIVE.
        server.tokens["account-7"] = listOf(token("40010030273", "REF-1", "wallet-1"), token("40010075001", "REF-2", "wallet-2"))
    }

    private fun token(requestorId: String, referenceId: String, walletAccountId: String) = JSONObject().put("tokenRequestorId", requestorId)
        .put("tokenRequestorName", "Wallet $requestorId").put("tokenReferenceId", referenceId).put("tokenType", "SECURE_ELEMENT")
        .put("tokenStatus", "ACTIVE").put("clientWalletAccountId", walletAccountId).put("tokenLast4", "4242")

    /**
     * Up to 1000 rounds of main-looper idle and a 10 ms poll; fail throws, and the throw after it
     * only satisfies the return type.
     */
    private fun answer(): Any {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        fail("the SDK did not answer")
        throw AssertionError()
    }

    /**
     * The order matters, since each step starts from the state the one before left behind. SUSPEND
     * takes ACTIVE to SUSPENDED, RESUME brings it back to ACTIVE, then DELETE gives DELETED. The
     * third test shows RESUME on an ACTIVE token is refused.
     */
    private val changes = listOf(
        Triple(VTLOperationType.SUSPEND, VTLOperationReason.SUSPEND_LOST_OR_STOLEN, "SUSPENDED"),
        Triple(VTLOperationType.RESUME, VTLOperationReason.RESUME_FOUND, "ACTIVE"),
        Triple(VTLOperationType.DELETE, VTLOperationReason.DELETE_FRAUD, "DELETED")
    )

    @Test
    fun listsACardsTokensAndSuspendsResumesAndDeletesOne() {
        val tlcm = VisaTLCMInterfaceFactory.createTLCMInterface()
        // Lists the account and maps each reference id to its status, so every step checks both
        // tokens.
        fun statuses(): Map<String, String> {
            tlcm.listTokenDetails(VTLListTokenDetailsRequest("account-7"), tokenDetails)
            return (answer() as VTLTokenDetailsResponse).associate { it.tokenReferenceId to it.tokenStatus }
        }
        assertEquals(mapOf("REF-1" to "ACTIVE", "REF-2" to "ACTIVE"), statuses())
        for ((operation, reason, status) in changes) {
            // The TLCM request takes requestor id, reference id, operation, reason and account id.
            tlcm.updateTokenStatus(VTLUpdateTokenStatusRequest("40010030273", "REF-1", operation, reason, "account-7"), tokenStatus)
            assertEquals("updated", answer())
            assertEquals(mapOf("REF-1" to status, "REF-2" to "ACTIVE"), statuses())
        }
    }

    @Test
    fun theProvisioningPlugInThatStartupRegisteredDoesTheSame() {
        // The system starts the app's providers: androidx.startup's runs the initializers the manifest names.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("org.sacu.mobile.androidx-startup")!!.close()
        // The plug-in is looked up by its registered name, and a missing registration fails with
        // the !!.
        val plugIn = ServiceRegistryFacade.find<ProvisioningHandler>("TLCMPlugFeatureMepProvisioning")!!
        fun statuses(): Map<String, String> {
            plugIn.listTokenDetails(TokenListRequest("account-7"), tokenDetails)
            return (answer() as TokenDetailsList).associate { it.tokenReferenceId to it.tokenStatus }
        }
        assertEquals(mapOf("REF-1" to "ACTIVE", "REF-2" to "ACTIVE"), statuses())
        for ((operation, reason, status) in changes) {
            // The plug-in's request puts the reference id before the requestor id and takes a
            // free-text reason in place of the account.
            plugIn.updateTokenStatus(TokenStatusRequest("REF-2", "40010075001", operation, reason, "customer request"), tokenStatus)
            assertEquals("updated", answer())
            // Only REF-2 moves here, while REF-1 stays ACTIVE.
            assertEquals(mapOf("REF-1" to "ACTIVE", "REF-2" to status), statuses())
        }
    }

    @Test
    fun aChangeTheNetworkRefusesReachesTheCallerWithItsReason() {
        val tlcm = VisaTLCMInterfaceFactory.createTLCMInterface()
        // RESUME on a token that is still ACTIVE.
        tlcm.updateTokenStatus(VTLUpdateTokenStatusRequest("40010030273", "REF-1", VTLOperationType.RESUME, VTLOperationReason.RESUME_FOUND, "account-7"), tokenStatus)
        val error = answer() as VTLError
        assertEquals(VTLErrorType.ApiError, error.type)
        assertEquals("INVALID_STATE", error.code)
        // An API refusal keeps the network's code and a non-empty correlation id.
        assertTrue(error.correlationId.isNotEmpty())
        // Runs startup again within this test, since the plug-in is needed here too.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("org.sacu.mobile.androidx-startup")!!.close()
        // DELETE paired with RESUME_FOUND and an empty text.
        ServiceRegistryFacade.find<ProvisioningHandler>("TLCMPlugFeatureMepProvisioning")!!.updateTokenStatus(
            TokenStatusRequest("REF-1", "40010030273", VTLOperationType.DELETE, VTLOperationReason.RESUME_FOUND, ""), tokenStatus
        )
        // Through the plug-in a refusal arrives as an Exception whose message carries the
        // network's code.
        assertTrue((answer() as Exception).message!!.contains("INVALID_REASON"))
    }
}
