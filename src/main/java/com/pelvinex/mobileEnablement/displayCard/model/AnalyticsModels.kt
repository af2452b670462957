package com.pelvinex.mobileEnablement.displayCard.model

import com.pelvinex.mobileEnablement.displayCard.entity.ClientEntity
import com.pelvinex.mobileEnablement.displayCard.entity.EventEntity
import org.json.JSONObject

/**
 * The app's analytics settings: the card network's environment (as VisaInAppEnvironment names it) and how many
 * hours events are kept.
 */
class AnalyticsConfig(private val environment: String, val retentionHours: Int) {
    fun environment() = environment
}

/** The events of one client, bundled for upload. */
class EventGroup(val ids: MutableList<Long>, val events: MutableList<EventEntity>, val anchor: ClientEntity)

/** An upload: the ids of the events it carries and its JSON. */
class SyncPayload(val eventIds: ArrayList<Long>, val root: JSONObject)
