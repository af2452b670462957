/*
 * Profiles the device with ProfilingRunner.profile inside runBlocking, sending a request made of
 * the application, an org id, the server host and an optional timeout. StandIns.serve routes that
 * host either to a TmxStandIn, whose recorded profiles the first test reads, or to a handler that
 * answers late. Success gives a fresh session id on each run, and a slow server gives a Timeout
 * status with detail.
 */
package com.pelvinex.mobileEnablement

import com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingRequest
import com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingRunner
import com.pelvinex.mobileEnablement.displayCard.profilingApi.ResultStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns
import standin.TmxStandIn

/** Device profiling through ProfilingRunner (DalsaLioProfiler over the TMX SDK) against the TMX fp server. */
@RunWith(RobolectricTestRunner::class)
class ProfilingTest {
    private val fpServer = "h-sdk.online-metrix.net"

    /**
     * A null timeoutSeconds leaves the timeout to ProfilingRunner.
     */
    private fun profile(timeoutSeconds: Int? = null) =
        runBlocking { ProfilingRunner().profile(ProfilingRequest(RuntimeEnvironment.getApplication(), "org-7", fpServer, timeoutSeconds)) }

    @Test
    fun profilesTheDeviceUnderANewSessionId() {
        val server = TmxStandIn()
        StandIns.serve(fpServer, server)
        val result = profile()
        assertEquals(ResultStatus.Success, result.profilingStatus.status)
        // The session id is exactly 100 ASCII letters and digits.
        assertTrue(result.resultValue.matches(Regex("[A-Za-z0-9]{100}")))
        // The server keys each profile by "org-7/" plus the session id, and the profile carries
        // the app's package.
        assertEquals("org.sacu.mobile", server.profiles["org-7/" + result.resultValue]!!.getJSONObject("device").getString("package"))
        assertTrue(profile().resultValue != result.resultValue)
    }

    @Test
    fun anFpServerSlowerThanTheConnectionTimeoutIsATimeout() {
        // The handler waits 2.5 s before answering, longer than the 1 s timeout passed below.
        StandIns.serve(fpServer) { exchange -> Thread.sleep(2_500); StandIns.send(exchange, 200, "application/json", "{}") }
        val status = profile(timeoutSeconds = 1).profilingStatus
        assertEquals(ResultStatus.Timeout, status.status)
        // A timeout must carry a non-null, non-empty detail.
        assertTrue(status.detail!!.isNotEmpty())
    }
}
