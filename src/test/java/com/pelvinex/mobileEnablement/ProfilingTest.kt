package com.pelvinex.mobileEnablement

import com.dalsalio.TrustDefender.RL.TMXStatusCode
import com.pelvinex.mobileEnablement.displayCard.profiling.ProfilingClient
import com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns
import standin.TmxStandIn

@RunWith(RobolectricTestRunner::class)
class ProfilingTest {
    private val fpServer = "h-sdk.online-metrix.net"

    private fun profile(timeoutSeconds: Int? = null) = runBlocking {
        ProfilingClient().run {
            configure(ProfilingRequest(RuntimeEnvironment.getApplication(), "org-7", fpServer, timeoutSeconds))
            profile("session-7")
        }
    }

    @Test
    fun profilesTheDeviceAtTheFpServer() {
        val server = TmxStandIn()
        StandIns.serve(fpServer, server)
        val result = profile()
        assertEquals(TMXStatusCode.TMX_OK, result.status)
        assertEquals("session-7", result.sessionID)
        assertEquals("org.sacu.mobile", server.profiles["org-7/session-7"]!!.getJSONObject("device").getString("package"))
    }

    @Test
    fun anFpServerSlowerThanTheConnectionTimeoutIsANetworkTimeout() {
        StandIns.serve(fpServer) { exchange -> Thread.sleep(2_500); StandIns.send(exchange, 200, "application/json", "{}") }
        assertEquals(TMXStatusCode.TMX_NetworkTimeout_Error, profile(timeoutSeconds = 1).status)
    }
}
