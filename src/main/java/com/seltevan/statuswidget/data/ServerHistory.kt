package com.seltevan.statuswidget.data

import org.json.JSONObject

/**
 * Top-level shape of the server's history JSON. The `ranges` map is keyed
 * by the range labels the server reports.
 *
 * Callers look up the range they care about and ignore anything they
 * don't understand.
 */
data class ServerHistory(
    val status: String,
    val hostname: String,
    val updatedAt: String,
    val ranges: Map<String, RangeHistory>
) {
    companion object {
        /**
         * Parse the raw history JSON text into a structured
         * [ServerHistory]. Throws on malformed input — the caller is
         * responsible for wrapping in try/catch.
         */
        fun fromJson(jsonStr: String): ServerHistory {
            // Only this constructor throws, with JSONException for text that is not a JSON object.
            // Every lookup below falls back to a default instead.
            val root = JSONObject(jsonStr)
            val status = root.optString("status", "unknown")
            val hostname = root.optString("hostname", "Ubuntu Server")
            val updatedAt = root.optString("updated_at", "")

            // A missing or non-object `ranges` gives an empty map.
            val rangesObj = root.optJSONObject("ranges")
            val rangesMap = mutableMapOf<String, RangeHistory>()
            if (rangesObj != null) {
                val keys = rangesObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A range whose value is not an object still gets an entry with all series
                    // empty, so its label stays visible to callers.
                    val rangeJson = rangesObj.optJSONObject(key)
                    rangesMap[key] = RangeHistory.fromJson(rangeJson)
                }
            }

            return ServerHistory(
                status = status,
                hostname = hostname,
                updatedAt = updatedAt,
                ranges = rangesMap
            )
        }
    }
}
