package com.pelvinex.mobileEnablement.mepAnalytics.engines

import com.pelvinex.mobileEnablement.displayCard.crypto.CryptoClientProvider
import com.pelvinex.mobileEnablement.mepAnalytics.MepAnalyticsGateway
import com.pelvinex.mobileEnablement.mepAnalytics.database.EventStore
import com.pelvinex.mobileEnablement.mepAnalytics.database.EventStoreContract

/**
 * Starts analytics: opens the event store and drops what is past its retention; for device management, takes the
 * environment's crypto client.
 */
internal object MepAnalyticsEngine {
    lateinit var eventStore: EventStoreContract
        private set

    suspend fun initialize() {
        eventStore = EventStore(MepAnalyticsGateway.runtimeContext.context)
        eventStore.deleteExpiredEvents()
        eventStore.deleteUnusedClients()
    }

    fun initializeDms() {
        CryptoClientProvider.getCryptoClient(MepAnalyticsGateway.runtimeContext.environment.cryptoClientId)
    }
}
