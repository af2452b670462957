/*
 * Stores analytics data in a local database and prepares it for upload. insertEvent turns a
 * parameter map into a client row, reusing a stored row when both hash and JSON match. saveEvent
 * then stores an event as READY under the client id that insertEvent returned. collectReadyBatches
 * takes up to 20 READY events, marks them SENDING, groups them by client and builds one JSON
 * payload, after which sendEvents and deleteEvents rewrite or remove those ids. Cleanup removes
 * events older than the configured retention, then clients left without events; storage names and
 * payload keys come from the companion's decodeStr routine.
 */
package com.pelvinex.mobileEnablement.mepAnalytics.database

import android.content.Context
import android.graphics.Color
import android.media.AudioTrack
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.displayCard.decode.DecodeState2
import com.pelvinex.mobileEnablement.displayCard.entity.ClientEntity
import com.pelvinex.mobileEnablement.displayCard.entity.EventEntity
import com.pelvinex.mobileEnablement.displayCard.model.AnalyticsConfig
import com.pelvinex.mobileEnablement.displayCard.model.EventGroup
import com.pelvinex.mobileEnablement.displayCard.model.SyncPayload
import com.pelvinex.mobileEnablement.displayCard.reflect.ReflectionCache
import com.pelvinex.mobileEnablement.mepAnalytics.MepAnalyticsGateway
import com.pelvinex.mobileEnablement.service.JsonUtil
import com.pelvinex.mobileFoundation.storage.StorageInterface
import com.pelvinex.mobileFoundation.storage.StorageProvider
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.UUID

class EventStore(
    context: Context
) : EventStoreContract {

    /**
     * One database instance is obtained per context; every DAO call in this class goes through it.
     */
    private val database: MepAnalyticsDatabase = MepAnalyticsDatabase.getInstance(context)
    /**
     * The storage name is produced by decodeStr when the object is built, so a decoding failure
     * makes construction itself throw.
     */
    private val storage: StorageInterface = run {
        val out = arrayOfNulls<Any>(1)
        decodeStr("", true, intArrayOf(), out)
        StorageProvider.getNonSecureStorage(context, (out[0] as String).intern())
    }
    /**
     * The config reference is captured at construction; deleteExpiredEvents reads retentionHours
     * from it on each call.
     */
    private val settings: AnalyticsConfig = MepAnalyticsGateway.runtimeContext.config

    private val deviceIdKey: String = run {
        val out = arrayOfNulls<Any>(1)
        decodeStr("", false, intArrayOf(), out)
        (out[0] as String).intern()
    }

    /**
     * Returns the id of a client row whose stored JSON equals the serialized params, or inserts a
     * new row and returns its id. The caller then passes that id to saveEvent.
     */
    override suspend fun insertEvent(params: Map<String, Any>): Long {
        val json = JsonUtil.convertObjectToJson(params)
        // The size counts UTF-8 bytes, not characters, so a two-byte character adds 2;
        // collectReadyBatches adds these sizes up.
        val size = json.toByteArray(Charsets.UTF_8).size
        // The hash adds one term per entry, so entry order does not change it, and Int overflow
        // simply wraps. Example: {"a" to 1} gives ("a".hashCode() 97 + length 1 + 1) * 31 = 3069.
        val hash = computeParamsHash(params)

        // Only one row comes back for the hash, so if that row holds different JSON, a second row
        // with the same hash is inserted.
        val existingClient = database.getDashboardDao().findByHash(hash)
        // Different parameters can share a hash, so the stored data must match too.
        if (existingClient != null && existingClient.getData() == json) {
            return existingClient.getClientId()
        }

        // The DAO returns an indexable result for the single entity passed, and [0] is taken as
        // its id.
        val clientId = database.getDashboardDao().insert(
            ClientEntity(0L, json, hash, size)
        )[0]
        return clientId
    }

    override suspend fun saveEvent(
        params: Map<String, Any>,
        clientEntityId: Long
    ) {
        val json = JsonUtil.convertObjectToJson(params)
        val size = json.toByteArray(Charsets.UTF_8).size
        // Each event starts as READY with the current time in milliseconds; deleteExpiredEvents
        // compares against a cutoff in the same unit.
        val event = EventEntity(
            0L,
            json,
            EventStatus.READY.name,
            System.currentTimeMillis(),
            size,
            clientEntityId
        )
        // clientEntityId is stored as given and not checked here; collectReadyBatches later loads
        // the client by it.
        database.getEventDao().insert(event)
    }

    // Sums (key hash + key length + value hash) * 31 over all entries.
    private fun computeParamsHash(params: Map<String, Any>): Int =
        params.entries.fold(0) { acc, entry -> acc + (entry.key.hashCode() + entry.key.length + entry.value.hashCode()) * 31 }

    /**
     * On the first call the key is missing, so a random UUID is created, saved and returned; later
     * calls return the saved value.
     */
    override fun getDeviceId(): String =
        storage.getString(deviceIdKey) ?: UUID.randomUUID().toString().also {
            storage.put(deviceIdKey, it)
        }

    /**
     * Returns null when no READY events exist; otherwise it returns the upload payload and leaves
     * the chosen rows marked SENDING.
     */
    override suspend fun collectReadyBatches(): SyncPayload? {
        // At most 20 events are taken per call, so a larger backlog needs repeated calls.
        val rows = database.getEventDao().getByStatus(EventStatus.READY.name, 20)
        if (rows.isEmpty()) return null
        var total = 0
        val mapping = rows.map { row ->
            val clientId = row.getClientEntityId()
            // The client is fetched once per event row, so events sharing a client repeat the same
            // lookup.
            val client = database.getDashboardDao().getById(clientId)
            total += client.getSize() + row.getSize()
            client to row
        }
        // Groups are keyed by client id in a HashMap, so the order of groups in the payload is not
        // the order of the rows.
        val bundles = HashMap<Long, EventGroup>()
        val sending = ArrayList<EventEntity>()
        for ((client, row) in mapping) {
            if (!bundles.containsKey(client.getClientId())) {
                bundles[client.getClientId()] = EventGroup(mutableListOf(row.getEventId()), mutableListOf(row), client)
            } else {
                bundles[client.getClientId()]?.ids?.add(row.getEventId())
                bundles[client.getClientId()]?.events?.add(row)
            }
            // Status changes only in memory here; the batch update below writes them all at once,
            // so rows stay READY in the database until that update runs.
            row.setStatus(EventStatus.SENDING.name)
            sending.add(row)
        }

        // The SENDING update runs before the payload is built, so a failure while building leaves
        // these rows marked SENDING.
        database.getEventDao().update(*sending.toTypedArray())
        return buildUploadPayload(bundles.values.toList())
    }

    /**
     * Each group becomes one JSON object holding the client's parsed data under one key and its
     * events' parsed data as an array under another. All objects go into a single array under the
     * root key. Example: three events across two clients give two entries and three ids in
     * eventIds.
     */
    private fun buildUploadPayload(groups: List<EventGroup>): SyncPayload {
        val root = JSONObject()
        val payload = SyncPayload(ArrayList(), root)
        val events = JSONArray()
        groups.forEach { group ->
            val entry = JSONObject()
            // Ids are appended group by group, so eventIds lists every event placed in the
            // payload.
            group.ids.forEach { id -> payload.eventIds.add(id) }

            val eventArray = JSONArray()
            // Stored event data is parsed back into JSONObject; data that is not a JSON object
            // makes the constructor throw JSONException.
            group.events.forEach { event -> eventArray.put(JSONObject(event.getData())) }

            val clientKey = arrayOfNulls<Any>(1)
            decodeStr("", false, intArrayOf(), clientKey)
            // The entry keys are decoded again for every group, each time by a separate decodeStr
            // call.
            entry.put((clientKey[0] as String).intern(), JSONObject(group.anchor.getData()))

            val eventsKey = arrayOfNulls<Any>(1)
            decodeStr("", true, intArrayOf(), eventsKey)
            entry.put((eventsKey[0] as String).intern(), eventArray)
            events.put(entry)
        }

        val rootKey = arrayOfNulls<Any>(1)
        decodeStr("", true, intArrayOf(), rootKey)
        root.put((rootKey[0] as String).intern(), events)
        return payload
    }

    /**
     * Writes the status name to each id with a separate update; nothing is transmitted here, and
     * an empty list does nothing.
     */
    override suspend fun sendEvents(ids: List<Long>, status: EventStatus) {
        ids.forEach {
            database.getEventDao().updateStatus(it, status.name)
        }
    }

    /**
     * Deletes row by row; an id with no row is passed to the DAO like any other.
     */
    override suspend fun deleteEvents(ids: List<Long>) {
        ids.forEach {
            database.getEventDao().deleteById(it)
        }
    }

    override suspend fun deleteExpiredEvents() {
        // Example: retentionHours 24 gives a cutoff 86,400,000 ms before now; the Long factor
        // keeps the product in Long arithmetic.
        val cutoff = System.currentTimeMillis() - settings.retentionHours * 3600000L
        database.getEventDao().deleteOlderThan(cutoff)
    }

    // Removes clients that no longer have any stored events.
    override suspend fun deleteUnusedClients() {
        // Run this after deleteExpiredEvents so that clients whose last events were just removed
        // are dropped in the same pass.
        val clients = database.getDashboardDao().getAll()
        for (client in clients) {
            val events = database.getEventDao().getByClientId(client.getClientId())
            // isNullOrEmpty treats a null result like an empty list, so either one deletes the
            // client.
            if (events.isNullOrEmpty()) {
                database.getDashboardDao().deleteById(client.getClientId())
            }
        }
    }

    /**
     * The tables and helpers here are shared by all instances and used only through decodeStr.
     */
    companion object {
        private val encodedBytes: ByteArray? = byteArrayOf()
        private val chars: CharArray? = charArrayOf()

        // Builds a reflective method name from the encoded byte table.
        private fun decodeBytes(seed: Short, start: Byte, count: Byte, result: Array<Any?>) {
            // Writes count*3+1 bytes. The first byte is start+97, and each later byte is the
            // previous value plus the table entry at a running index that starts at 3 - seed*3.
            val last = count * 3
            var index = 3 - seed * 3
            var value = start + 97
            val source = encodedBytes
            val bytes = ByteArray(last + 1)
            var position = -1
            // A null table only shifts the starting value; the table is read only after the first
            // byte, so count 0 never reads it.
            if (source == null) {
                position = -1
                value = index + value
            }
            while (true) {
                position++
                bytes[position] = value.toByte()
                index++
                if (position == last) {
                    // ISO_8859_1 maps each byte to exactly one char, so the name length equals
                    // last+1.
                    result[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                value = source!![index] + value
            }
        }

        // Decodes an obfuscated string constant into out[0].
        private fun decodeStr(text: String?, reverse: Boolean, params: IntArray, out: Array<Any?>) {
            // params holds offset, length, shift and rotation in that order. The slice taken from
            // the char table goes through masking, rotation, reversal and shifting in that order.
            val mask: ByteArray? = text?.toByteArray(charset(""))
            val state = DecodeState2()
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var source: CharArray? = chars
            // When the table exists, every one of its chars is first mapped through a reflected
            // one-argument method, before the slice is taken.
            if (source != null) {
                val size = source.size
                val decoded = CharArray(size)
                for (i in 0 until size) {
                    val current = source[i]
                    val value = try {
                        val args = arrayOf<Any?>(current.code)
                        val cache = ReflectionCache.methodCache
                        // Reflected methods are cached under fixed integer keys, so each class and
                        // method lookup happens only once per key.
                        var method = cache[483157040]
                        if (method == null) {
                            // The loadClass arguments combine constants with framework calls on
                            // fixed inputs.
                            val first = ExpandableListView.getPackedPositionType(0L) + 2158
                            val minVolume = AudioTrack.getMinVolume()
                            method = (ReflectionCache.loadClass(
                                first,
                                (29287 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)).toChar(),
                                45 - KeyEvent.getModifierMetaStateMask().toByte()
                            ) as Class<*>).getMethod("", Int::class.java)
                            cache[483157040] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // The cause is rethrown so callers see the invoked method's own exception
                        // instead of the reflection wrapper.
                        throw e.cause ?: e
                    }
                    decoded[i] = value
                }
                source = decoded
            }
            var output = CharArray(length)
            // Copying throws if offset plus length runs past the table.
            System.arraycopy(source, offset, output, 0, length)
            if (mask != null) {
                val unmasked = CharArray(length)
                state.index = 0
                var previous = '\u0000'
                while (state.index < length) {
                    val position = state.index
                    // A mask byte of 1 picks one two-argument method, and any other value picks
                    // the other.
                    if (mask[position].toInt() == 1) {
                        val current = output[position]
                        val value = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            val cache = ReflectionCache.methodCache
                            var method = cache[-1850527581]
                            if (method == null) {
                                val minVolume = AudioTrack.getMinVolume()
                                val first = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 441
                                val second = (2027 - View.combineMeasuredStates(0, 0)).toChar()
                                val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                val type = ReflectionCache.loadClass(
                                    first,
                                    second,
                                    (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 54
                                ) as Class<*>
                                val start: Byte = 0
                                val count = (start + 3).toByte()
                                val nameOut = arrayOfNulls<Any>(1)
                                // Here start is 0 and the count argument is 0, so decodeBytes
                                // builds a single-byte name.
                                decodeBytes(start.toShort(), count, (count - 3).toByte(), nameOut)
                                method = type.getMethod(nameOut[0] as String, Int::class.java, Int::class.java)
                                cache[-1850527581] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        unmasked[position] = value
                    } else {
                        val current = output[position]
                        val value = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            val cache = ReflectionCache.methodCache
                            var method = cache[1398093311]
                            if (method == null) {
                                val first = 843 - Color.green(0)
                                val second = (36386 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).toChar()
                                val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                                val type = ReflectionCache.loadClass(
                                    first,
                                    second,
                                    (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1) + 48
                                ) as Class<*>
                                val start: Byte = 0
                                val count = start
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeBytes(start.toShort(), count, count, nameOut)
                                method = type.getMethod(nameOut[0] as String, Int::class.java, Int::class.java)
                                cache[1398093311] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        unmasked[position] = value
                    }
                    // Nothing else in this loop changes state.index, so the loop advances only
                    // through the reflected call below that receives state.
                    previous = unmasked[state.index]
                    try {
                        val args = arrayOf<Any?>(state, state)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-21365627]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                ExpandableListView.getPackedPositionType(0L) + 1734,
                                (10182 - TextUtils.getTrimmedLength("")).toChar(),
                                46 - TextUtils.getOffsetAfter("", 0)
                            ) as Class<*>
                            val start: Byte = 0
                            val count = (start + 5).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeBytes(start.toShort(), count, (count - 5).toByte(), nameOut)
                            method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache[-21365627] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                output = unmasked
            }

            // Rotates left by rotation. Example: length 5, rotation 2 turns "abcde" into "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(output, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, output, split, rotation)
                System.arraycopy(copy, rotation, output, 0, split)
            }

            // Reversal runs after rotation, so swapping the two steps would change the result.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = output[length - state.index - 1]
                    state.index++
                }
                output = reversed
            }

            // Subtracts params[2] from every char; a shift of 1 turns 'b' into 'a'.
            if (shift > 0) {
                state.index = 0
                while (state.index < length) {
                    output[state.index] = output[state.index] - params[2]
                    state.index++
                }
            }
            // The result goes into out[0]; callers cast it to String and intern it.
            out[0] = String(output)
        }
    }
}
