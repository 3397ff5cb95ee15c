/*
 * Every call goes to the file afresh: both readers parse it through read, and
 * saveRemoteStationRecords rewrites it whole, so the stored updated_at always belongs to the last
 * saved list.
 */
package com.example.icecastplayer

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's local store: the station list and the server's updated_at saved with it, kept in one
 * JSON file in the shape the server sends, {"updated_at": …, "stations": [ … ]}. A missing file is
 * an empty list and 0.
 */
class StreamRepository(private val file: File) {

    fun loadStationRecords(): List<ManagedStation> {
        val stationsJson = read().optJSONArray("stations") ?: JSONArray()
        // Non-object entries are dropped, yet ids default to the original index, so the third
        // entry becomes local-2 even if the second was skipped.
        return (0 until stationsJson.length()).mapNotNull { i ->
            stationsJson.optJSONObject(i)?.let { ManagedStation.fromJson(it, "local-$i") }
        }
    }

    fun getRemoteUpdatedAt(): Long = read().optLong("updated_at", 0L)

    fun saveRemoteStationRecords(stations: List<ManagedStation>, updatedAt: Long) {
        val root = JSONObject().apply {
            put("updated_at", updatedAt)
            put("stations", JSONArray().apply {
                stations.forEach { put(it.toJson()) }
            })
        }
        file.writeText(root.toString(2))
    }

    private fun read(): JSONObject = if (file.exists()) JSONObject(file.readText()) else JSONObject()
}
