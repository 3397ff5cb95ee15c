/*
 * Synchronises a station list between the local StreamRepository and a remote JSON endpoint over
 * HttpURLConnection. Pulling runs refreshFromRemoteIfChanged, then a GET with action=list, then
 * parsePayload, and saves the result only when the remote updated_at is newer. Pushing runs
 * pushLocalStationsToRemote, which POSTs the whole local list as replace_all and then stores the
 * payload the server returns. Both entry points run on Dispatchers.IO, and any HTTP, IO or JSON
 * failure becomes null through runCatching.
 */
package com.example.icecastplayer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class StationSyncClient(
    private val repository: StreamRepository,
    private val apiUrl: String = "https://radio-sync.example/api/stations.php",
    private val apiKey: String = "YOUR_API_KEY"
) {

    data class RemoteStationPayload(
        val updatedAt: Long,
        val stations: List<ManagedStation>
    )

    /**
     * Lets callers tell a missing endpoint apart from a request or parse that failed.
     */
    sealed class SyncResult {
        data class Success(val updatedAt: Long) : SyncResult()
        object NotConfigured : SyncResult()
        object Failed : SyncResult()
    }

    fun isConfigured(): Boolean {
        val apiUrl = apiUrl.trim()
        return apiUrl.startsWith("http", ignoreCase = true) &&
            !apiUrl.contains("yourdomain.com", ignoreCase = true)
    }

    /**
     * Only updates local station data when the remote updated_at timestamp is newer.
     */
    suspend fun refreshFromRemoteIfChanged(): Boolean = withContext(Dispatchers.IO) {
        if (!isConfigured()) return@withContext false

        val payload = getRemoteStations() ?: return@withContext false
        val currentUpdatedAt = repository.getRemoteUpdatedAt()

        // A payload without updated_at parses to 0 and is never saved. Equal timestamps are also
        // skipped: remote 1700 against local 1700 returns false.
        if (payload.updatedAt <= 0L || payload.updatedAt <= currentUpdatedAt) {
            return@withContext false
        }

        repository.saveRemoteStationRecords(payload.stations, payload.updatedAt)
        true
    }

    /**
     * The whole local station list is pushed to the server and replaces the remote list.
     */
    suspend fun pushLocalStationsToRemote(): SyncResult = withContext(Dispatchers.IO) {
        if (!isConfigured()) return@withContext SyncResult.NotConfigured

        val stations = repository.loadStationRecords()
        val payload = replaceRemoteStations(stations) ?: return@withContext SyncResult.Failed

        // The list the server echoes back is saved, not the local one, so the stored updated_at
        // matches the server and the next refresh does not pull the same list again.
        repository.saveRemoteStationRecords(payload.stations, payload.updatedAt)
        SyncResult.Success(payload.updatedAt)
    }

    private fun getRemoteStations(): RemoteStationPayload? {
        val apiUrl = apiUrl.trim()
        return runCatching {
            // An existing query string gets "&", so "…/stations.php?k=1" becomes
            // "…?k=1&action=list".
            val separator = if (apiUrl.contains("?")) "&" else "?"
            val url = URL(apiUrl + separator + "action=list")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "StationPlayerApp/1.6")

            try {
                connection.connect()
                val code = connection.responseCode
                // A non-2xx status returns null without reading the body. runCatching also turns
                // timeouts, IO errors and JSON errors into null.
                if (code !in 200..299) return@runCatching null

                val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                parsePayload(text)
            } finally {
                // Runs on the early return, on normal completion and on exceptions.
                connection.disconnect()
            }
        }.getOrNull()
    }

    private fun replaceRemoteStations(stations: List<ManagedStation>): RemoteStationPayload? {
        val body = JSONObject().apply {
            put("action", "replace_all")
            put("api_key", apiKey)
            put("stations", JSONArray().apply {
                stations.forEach { put(it.toJson()) }
            })
        }.toString()

        return runCatching {
            // No action query is added here; replace_all travels in the JSON body instead.
            val url = URL(apiUrl.trim())
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-Api-Key", apiKey)
            connection.setRequestProperty("User-Agent", "StationPlayerApp/1.6")

            try {
                // The body must be written and the writer closed before responseCode is read,
                // because reading the status sends the request.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                }

                val code = connection.responseCode
                if (code !in 200..299) return@runCatching null

                val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                parsePayload(text)
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    private fun parsePayload(jsonText: String): RemoteStationPayload? {
        val root = JSONObject(jsonText)
        // A missing or false "success" field makes the whole response count as a failure for both
        // callers.
        if (!root.optBoolean("success", false)) return null

        val updatedAt = root.optLong("updated_at", 0L)
        // A missing stations array gives a payload with an empty list rather than null.
        val stationsJson = root.optJSONArray("stations") ?: JSONArray()

        val stations = mutableListOf<ManagedStation>()
        for (i in 0 until stationsJson.length()) {
            // Non-object entries are skipped, but i still advances, so the "remote-$i" argument
            // follows the array position, not the count of kept stations.
            val item = stationsJson.optJSONObject(i) ?: continue
            stations.add(ManagedStation.fromJson(item, "remote-$i"))
        }

        return RemoteStationPayload(updatedAt = updatedAt, stations = stations)
    }
}
