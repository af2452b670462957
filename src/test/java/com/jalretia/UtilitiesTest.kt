/*
 * Checks that Utilities.isCompromised flags a build whose tags include test-keys, even listed
 * after another tag, and records that as its last message.
 */
package com.jalretia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun rootCheckReportsTestKeysFirst() {
        ShadowBuild.setTags("release-keys,test-keys")
        assertTrue(Utilities.isCompromised())
        assertEquals("Build tags contains test-keys", Utilities.getLastMessage())
    }
}
