/*
 * Holds one station and converts it to and from org.json objects; as a data class it compares by
 * id, name and url.
 */
package com.example.icecastplayer

import org.json.JSONObject

/**
 * One stream station, in the JSON shape the sync server sends: "id", "name" and "url".
 */
data class ManagedStation(
    val id: String,
    val name: String,
    val url: String
) {

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("url", url)
    }

    /**
     * fromJson uses optString, so a missing name or url becomes an empty string rather than null.
     */
    companion object {
        /**
         * [fallbackId] becomes the id when [json] carries none.
         */
        fun fromJson(json: JSONObject, fallbackId: String): ManagedStation = ManagedStation(
            id = json.optString("id", fallbackId),
            name = json.optString("name"),
            url = json.optString("url")
        )
    }
}
