/*
 * DAOs for two tables run raw SQL on a RoomDatabase's writable SQLite handle: Event rows, and the
 * Client rows they point at through client_entity_id. Three private extensions do the work: insert
 * writes with CONFLICT_REPLACE, write runs execSQL with bound arguments, and rows maps each cursor
 * row through a lambda into a list. Each implementation turns entities into ContentValues and
 * cursor rows back into entities by column name, so those names must match the table schema.
 */
package com.pelvinex.mobileEnablement.displayCard.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import com.pelvinex.mobileEnablement.displayCard.entity.ClientEntity
import com.pelvinex.mobileEnablement.displayCard.entity.EventEntity

/** The Event table: analytics events with their status. */
interface EventDao {
    fun insert(event: EventEntity): Long
    fun getByStatus(status: String, limit: Int): List<EventEntity>
    fun getByClientId(clientEntityId: Long): List<EventEntity>
    fun update(vararg events: EventEntity)
    fun updateStatus(eventId: Long, status: String)
    fun deleteById(eventId: Long)
    fun deleteOlderThan(createdTime: Long)
}

/** The Client table: the parameters that events were sent with, found again by their hash. */
interface DashboardDao {
    fun insert(vararg clients: ClientEntity): List<Long>
    fun findByHash(dataHashcode: Int): ClientEntity?
    fun getById(clientId: Long): ClientEntity
    fun getAll(): List<ClientEntity>
    fun deleteById(clientId: Long)
}

class EventDaoImpl(private val database: RoomDatabase) : EventDao {
    /**
     * Returns the row id of the insert; with CONFLICT_REPLACE a row holding the same eventId is
     * replaced rather than rejected.
     */
    override fun insert(event: EventEntity) = database.insert("Event", values(event))

    /**
     * Oldest rows first by created_time, at most limit of them; the limit is bound like the
     * status.
     */
    override fun getByStatus(status: String, limit: Int) =
        database.rows("SELECT * FROM Event WHERE status = ? ORDER BY created_time LIMIT ?", status, limit) { it.toEvent() }

    override fun getByClientId(clientEntityId: Long) =
        database.rows("SELECT * FROM Event WHERE client_entity_id = ?", clientEntityId) { it.toEvent() }

    override fun update(vararg events: EventEntity) = database.runInTransaction {
        // Each event is matched on its eventId; runInTransaction makes all the updates commit
        // together or none of them.
        events.forEach { database.openHelper.writableDatabase.update("Event", SQLiteDatabase.CONFLICT_REPLACE, values(it), "eventId = ?", arrayOf(it.getEventId())) }
    }

    override fun updateStatus(eventId: Long, status: String) =
        database.write("UPDATE Event SET status = ? WHERE eventId = ?", status, eventId)

    override fun deleteById(eventId: Long) = database.write("DELETE FROM Event WHERE eventId = ?", eventId)

    override fun deleteOlderThan(createdTime: Long) = database.write("DELETE FROM Event WHERE created_time < ?", createdTime)

    private fun values(event: EventEntity) = ContentValues().apply {
        // An id of 0 marks an event not yet stored and is left out of the values, so the table
        // supplies the id; a nonzero id replaces the row with that id.
        if (event.getEventId() != 0L) put("eventId", event.getEventId())
        put("data", event.getData())
        put("status", event.getStatus())
        put("created_time", event.getCreatedTime())
        put("size", event.getSize())
        put("client_entity_id", event.getClientEntityId())
    }

    /**
     * Columns are found by name with getColumnIndexOrThrow, so a missing column throws
     * IllegalArgumentException rather than reading the wrong index.
     */
    private fun Cursor.toEvent() = EventEntity(
        getLong(getColumnIndexOrThrow("eventId")), getString(getColumnIndexOrThrow("data")), getString(getColumnIndexOrThrow("status")),
        getLong(getColumnIndexOrThrow("created_time")), getInt(getColumnIndexOrThrow("size")), getLong(getColumnIndexOrThrow("client_entity_id"))
    )

    companion object {
        // Returns an empty list, so no type converters are declared for these columns.
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}

class DashboardDaoImpl(private val database: RoomDatabase) : DashboardDao {
    /**
     * All clients go in within one transaction, and the returned ids follow the order of clients.
     */
    override fun insert(vararg clients: ClientEntity) = database.runInTransaction<List<Long>> {
        clients.map { client ->
            database.insert("Client", ContentValues().apply {
                if (client.getClientId() != 0L) put("clientId", client.getClientId())
                put("data", client.getData())
                put("data_hashcode", client.getDataHashcode())
                put("size", client.getSize())
            })
        }
    }

    /**
     * Several clients may share a hash; without ORDER BY, LIMIT 1 returns any one of them, and
     * firstOrNull gives null when none match.
     */
    override fun findByHash(dataHashcode: Int) =
        database.rows("SELECT * FROM Client WHERE data_hashcode = ? LIMIT 1", dataHashcode) { it.toClient() }.firstOrNull()

    /**
     * single() throws when no row has this id instead of returning null.
     */
    override fun getById(clientId: Long) = database.rows("SELECT * FROM Client WHERE clientId = ?", clientId) { it.toClient() }.single()

    override fun getAll() = database.rows("SELECT * FROM Client") { it.toClient() }

    override fun deleteById(clientId: Long) = database.write("DELETE FROM Client WHERE clientId = ?", clientId)

    private fun Cursor.toClient() = ClientEntity(
        getLong(getColumnIndexOrThrow("clientId")), getString(getColumnIndexOrThrow("data")),
        getInt(getColumnIndexOrThrow("data_hashcode")), getInt(getColumnIndexOrThrow("size"))
    )

    companion object {
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}

private fun RoomDatabase.insert(table: String, values: ContentValues) =
    openHelper.writableDatabase.insert(table, SQLiteDatabase.CONFLICT_REPLACE, values)

/**
 * execSQL binds args to the ? placeholders in order and returns nothing, so write reports no count
 * of changed rows.
 */
private fun RoomDatabase.write(sql: String, vararg args: Any) = openHelper.writableDatabase.execSQL(sql, args)

/**
 * use closes the cursor even if row throws; generateSequence stops at the first null, so a row
 * function that returns null would cut off the rows after it.
 */
private fun <T> RoomDatabase.rows(sql: String, vararg args: Any, row: (Cursor) -> T): List<T> =
    query(SimpleSQLiteQuery(sql, args)).use { cursor -> generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toList() }
