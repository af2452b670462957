/*
 * Runs one Play Integrity check per test through
 * PlayIntegrityVerifierFactory.create(...).onCardUpdate and waits for the callback to put an
 * outcome in a queue. The work runs on Dispatchers.IO, while callbacks may be posted to the main
 * looper. For that reason check() alternates idling the main looper with short polls of the queue.
 * Each test serves the API host differently: a 404 passes, PushProvisioningStandIn fails at the
 * token step, and a null FIDO key brings back a 400 error.
 */
package com.pelvinex.mobileEnablement.displayCard

import android.os.Looper
import com.pelvinex.mobileEnablement.displayCard.environment.EnvironmentConfigurations
import com.pelvinex.mobileEnablement.displayCard.integrity.IntegrityCheckCallback
import com.pelvinex.mobileEnablement.displayCard.model.VerifyRequest
import com.pelvinex.mobileEnablement.displayCard.verifier.PlayIntegrityVerifierFactory
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import com.pelvinex.mobileFoundation.dataProvider.NetworkError
import com.pelvinex.mobileFoundation.dataProvider.getStatusCode
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PushProvisioningStandIn
import standin.StandIns

/** A card's Play Integrity check through PlayIntegrityVerifierFactory: the card network's nonce, Google's token, the verify call. */
@RunWith(RobolectricTestRunner::class)
class PlayIntegrityTest {
    /**
     * Holds either the string "pass", the string "fail", or a NetworkError, hence Any.
     */
    private val outcomes = LinkedBlockingQueue<Any>()
    private val callback = object : IntegrityCheckCallback {
        override fun playIntegrityCheckSuccess() { outcomes.add("pass") }
        // A failure without an error is recorded as "fail", so tests can tell it apart from one
        // that carries a NetworkError.
        override fun playIntegrityCheckFailure(error: NetworkError?) { outcomes.add(error ?: "fail") }
    }

    /**
     * fidoKey is null only in the test that needs the nonce call to refuse the card.
     */
    private fun check(fidoKey: String? = "fido-key-1"): Any {
        PlayIntegrityVerifierFactory.create(
            RuntimeEnvironment.getApplication(), EnvironmentConfigurations.forEnvironment("Production"),
            HttpConfiguration(false, false, null, false), callback, Dispatchers.IO
        ).onCardUpdate(VerifyRequest("card-1", "device-1", fidoKey))
        // Up to 1000 rounds of idle plus a 10 ms poll, so at least about 10 s before giving up.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            outcomes.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        // fail always throws; the throw after it exists only so the function type-checks as
        // returning Any.
        fail("no outcome")
        throw AssertionError()
    }

    @Test
    fun aNetworkWithoutTheNonceApiPassesTheCheck() {
        // Every request to the host gets a 404, and the check still passes.
        StandIns.serve("api.pelvinex.example") { exchange -> StandIns.send(exchange, 404, "application/json", "{}") }
        assertEquals("pass", check())
    }

    @Test
    fun withoutGooglePlayTheIntegrityTokenFailsAndSoDoesTheCheck() {
        StandIns.serve("api.pelvinex.example", PushProvisioningStandIn())
        // The callback got a null error, so the failure comes from the token step rather than from
        // a network reply.
        assertEquals("fail", check())
    }

    @Test
    fun aNonceApiThatRefusesTheCardFailsTheCheckWithItsError() {
        StandIns.serve("api.pelvinex.example", PushProvisioningStandIn())
        // The NetworkError from the nonce call reaches the caller unchanged, with its 400 status.
        assertEquals(400, (check(fidoKey = null) as NetworkError).getStatusCode())
    }
}
