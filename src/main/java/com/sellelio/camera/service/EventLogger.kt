/*
 * Appends typed app events to a local SQLite table, one row per log call. The helper creates the
 * events table on first open. log fetches the writable database, stamps each row with the current
 * epoch milliseconds and inserts it. close shuts the helper's connection.
 */
package com.sellelio.camera.service

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Logs events to a local SQLite database.
 */
class EventLogger(private val context: Context) {

    companion object {
        private const val DB_NAME    = "sellelio_events.db"
        private const val DB_VERSION = 1
        private const val TABLE      = "events"
    }

    inner class EventDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "timestamp INTEGER NOT NULL," +
                    "event_type TEXT NOT NULL," +
                    "camera_id TEXT NOT NULL," +
                    "lat REAL," +
                    "lon REAL," +
                    "details TEXT NOT NULL DEFAULT '')"
            )
        }
        /**
         * Any version bump discards every logged event, since the table is dropped and rebuilt
         * empty.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }

    private val dbHelper = EventDbHelper(context)

    // ── Public API ───────────────────────────────────────────────────────────

    enum class EventType {
        RECORDING_START,
        RECORDING_STOP,
        HOLSTER_DRAW,
        IMPACT_DETECTED,
        UPLOAD_SUCCESS,
        UPLOAD_FAILURE,
        ENROLLMENT,
        POLICY_UPDATE,
        APP_START,
        APP_STOP,
        SOS_TRIGGERED
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert.
     */
    fun log(type: EventType, cameraId: String, lat: Double? = null, lon: Double? = null, details: String = ""): Long {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("timestamp",  System.currentTimeMillis())
            // Stored by constant name, so renaming a constant leaves older rows holding the old
            // text.
            put("event_type", type.name)
            put("camera_id",  cameraId)
            // Missing coordinates become SQL NULL, which the nullable lat and lon columns allow.
            if (lat != null) put("lat", lat) else putNull("lat")
            if (lon != null) put("lon", lon) else putNull("lon")
            put("details",    details)
        }
        return db.insert(TABLE, null, values)
    }

    fun close() = dbHelper.close()
}
