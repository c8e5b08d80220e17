package com.seltevan.statuswidget.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-range historical series parsed from the server's history JSON.
 *
 * Each field is a list of (timestamp, value) pairs read from the JSON
 * `[ts,val]` arrays. Entries with fewer than two elements are skipped.
 *
 * Fields the server omits come through as empty lists rather than
 * failing on a missing key.
 */
data class RangeHistory(
    val cpu: List<HistoryPoint>,
    val cpuTemp: List<HistoryPoint>,
    val gpu: List<HistoryPoint>,
    val gpuMem: List<HistoryPoint>,
    val ram: List<HistoryPoint>,
    val swap: List<HistoryPoint>,
    val rxMbps: List<HistoryPoint>,
    val txMbps: List<HistoryPoint>
) {
    companion object {
        fun fromJson(json: JSONObject?): RangeHistory {
            if (json == null) {
                // A null object yields a history with all eight series empty, the same result as
                // an object that has none of the keys below.
                return RangeHistory(
                    emptyList(), emptyList(), emptyList(), emptyList(),
                    emptyList(), emptyList(), emptyList(), emptyList()
                )
            }

            fun parsePoints(key: String): List<HistoryPoint> {
                val arr: JSONArray = json.optJSONArray(key) ?: return emptyList()
                val out = ArrayList<HistoryPoint>(arr.length())
                for (i in 0 until arr.length()) {
                    // optJSONArray returns null for elements that are not arrays, so stray numbers
                    // or strings in the list are skipped instead of failing.
                    val pair = arr.optJSONArray(i) ?: continue
                    if (pair.length() < 2) continue
                    // A non-numeric timestamp becomes 0. A missing or non-numeric value becomes
                    // NaN, which toFloat keeps, so such points are still added. Elements after the
                    // second are ignored.
                    val ts = pair.optLong(0)
                    val v = pair.optDouble(1).toFloat()
                    out.add(HistoryPoint(ts, v))
                }
                return out
            }

            return RangeHistory(
                cpu = parsePoints("cpu"),
                cpuTemp = parsePoints("cpu_temp"),
                gpu = parsePoints("gpu"),
                gpuMem = parsePoints("gpu_mem"),
                ram = parsePoints("ram"),
                swap = parsePoints("swap"),
                rxMbps = parsePoints("rx_mbps"),
                txMbps = parsePoints("tx_mbps")
            )
        }
    }
}
