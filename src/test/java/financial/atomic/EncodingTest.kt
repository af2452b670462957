/*
 * Checks two helpers from the encoding package under Robolectric: encodeString must give one line
 * of standard Base64, and isNightMode must turn true once the configuration carries the night
 * qualifier.
 */
package financial.atomic

import financial.atomic.encoding.encodeString
import financial.atomic.encoding.isNightMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncodingTest {
    @Test
    fun tokenIsOneLineOfStandardBase64() {
        // Standard alphabet with padding: the expected text keeps a '/' and a trailing '='.
        assertEquals("eyJhIjoiw6k/In0=", "{\"a\":\"é?\"}".encodeString())
    }

    @Test
    fun nightModeFollowsTheConfiguration() {
        assertFalse(RuntimeEnvironment.getApplication().isNightMode())
        RuntimeEnvironment.setQualifiers("night")
        assertTrue(RuntimeEnvironment.getApplication().isNightMode())
    }
}
