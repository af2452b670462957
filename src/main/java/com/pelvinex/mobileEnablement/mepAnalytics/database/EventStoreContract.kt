package com.pelvinex.mobileEnablement.mepAnalytics.database

import com.pelvinex.mobileEnablement.displayCard.model.SyncPayload

/**
 * Where analytics events wait for upload: each event linked to the client (the common parameters) it was sent with.
 */
interface EventStoreContract {
    suspend fun insertEvent(params: Map<String, Any>): Long
    suspend fun saveEvent(params: Map<String, Any>, clientEntityId: Long)
    fun getDeviceId(): String
    suspend fun collectReadyBatches(): SyncPayload?
    suspend fun sendEvents(ids: List<Long>, status: EventStatus)
    suspend fun deleteEvents(ids: List<Long>)
    suspend fun deleteExpiredEvents()
    suspend fun deleteUnusedClients()
}

/** Where an event is on its way to the analytics server. */
enum class EventStatus {
    READY,
    SENDING
}
