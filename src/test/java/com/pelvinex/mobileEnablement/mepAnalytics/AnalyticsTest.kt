/*
 * Calls MepAnalyticsGateway.init and expects it to throw. The gateway must still report itself
 * initialized afterwards. The innermost cause's stack must pass through the database's decode,
 * createInvalidationTracker and EventStore's constructor.
 */
package com.pelvinex.mobileEnablement.mepAnalytics

import com.pelvinex.mobileEnablement.displayCard.model.AnalyticsConfig
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun initStopsWhereRoomBuildsTheDatabaseWhoseTableNamesAreHidden() {
        val stop = assertThrows(Exception::class.java) {
            runBlocking { MepAnalyticsGateway.init(RuntimeEnvironment.getApplication(), HttpConfiguration(false, false, null, false), AnalyticsConfig("Production", 24)) }
        }
        // The initialized flag is already set when the database step throws.
        assertTrue(MepAnalyticsGateway.isGatewayInitialized())
        // Follows cause links to the root throwable and turns each frame into
        // "SimpleClassName.method" for matching.
        val where = generateSequence(stop as Throwable) { it.cause }.last().stackTrace.map { "${it.className.substringAfterLast('.')}.${it.methodName}" }
        assertTrue(where.containsAll(listOf("MepAnalyticsDatabase_Impl.decode", "MepAnalyticsDatabase_Impl.createInvalidationTracker", "EventStore.<init>")))
    }
}
