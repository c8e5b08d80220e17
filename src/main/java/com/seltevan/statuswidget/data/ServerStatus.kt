/*
 * Turns a JSON status report into an immutable snapshot of a server's CPU, GPU, memory, swap,
 * network, disk, uptime and optional app release details. It also builds a placeholder snapshot
 * for when no report can be used. fromJson swaps each missing section for an empty object, so
 * absent or mistyped keys fall back to per-field defaults instead of failing; only text that is
 * not a JSON object makes the JSONObject constructor throw. The primary disk is parsed first
 * because the combined-disk values fall back to it.
 */
package com.seltevan.statuswidget.data

import org.json.JSONObject

/**
 * The combinedDisk default reads disk, which compiles only because disk is declared earlier in the
 * parameter list; moving combinedDisk above disk would break it.
 */
data class ServerStatus(
    val isOnline: Boolean,
    val hostname: String,
    val timestamp: String,
    val cpu: CpuStatus,
    val gpu: GpuStatus,
    val memory: MemoryStatus,
    val swap: SwapStatus = SwapStatus(0, 0, 0.0),
    val network: NetworkStatus,
    val disk: DiskStatus,
    val disks: List<DiskPartitionStatus> = emptyList(),
    // Without a combined reading, the primary disk stands in.
    val combinedDisk: CombinedDiskStatus = CombinedDiskStatus(0, 0, 0, disk.percent, disk.formatted),
    val uptime: UptimeStatus,
    val app: AppVersionStatus? = null,
    val errorMessage: String? = null
) {
    companion object {
        /**
         * Every opt call returns its given default when the key is missing or cannot be converted,
         * so {"status":"online"} alone parses to an online snapshot with hostname "ubuntu", one
         * core and zeroed readings.
         */
        fun fromJson(jsonStr: String): ServerStatus {
            val json = JSONObject(jsonStr)

            val cpu = json.optJSONObject("cpu") ?: JSONObject()
            val gpu = json.optJSONObject("gpu") ?: JSONObject()
            val mem = json.optJSONObject("memory") ?: JSONObject()
            val swap = json.optJSONObject("swap") ?: JSONObject()
            val net = json.optJSONObject("network") ?: JSONObject()
            val disk = json.optJSONObject("disk") ?: JSONObject()
            val uptime = json.optJSONObject("uptime") ?: JSONObject()
            // These two stay nullable because their absence is handled separately: no disks array
            // gives an empty list, and no combined_disk object gives a fallback built from the
            // primary disk.
            val disks = json.optJSONArray("disks")
            val combined = json.optJSONObject("combined_disk")
            val primaryDisk = DiskStatus(
                mount = disk.optString("mount", "/"),
                percent = disk.optDouble("percent", 0.0),
                formatted = disk.optString("formatted", "-- / --")
            )

            val app = json.optJSONObject("app")

            return ServerStatus(
                isOnline = json.optString("status", "offline") == "online",
                hostname = json.optString("hostname", "ubuntu"),
                timestamp = json.optString("timestamp", ""),
                cpu = CpuStatus(
                    percent = cpu.optDouble("percent", 0.0),
                    cores = cpu.optInt("cores", 1),
                    load1m = cpu.optDouble("load_1m", 0.0),
                    temperatureC = cpu.optDouble("temperature_c", 0.0)
                ),
                gpu = GpuStatus(
                    available = gpu.optBoolean("available", false),
                    name = gpu.optString("name", "N/A"),
                    percent = gpu.optDouble("percent", 0.0),
                    temperatureC = gpu.optDouble("temperature_c", 0.0),
                    memoryPercent = gpu.optDouble("memory_percent", 0.0),
                    memoryFormatted = gpu.optString("memory_formatted", "N/A")
                ),
                memory = MemoryStatus(
                    totalBytes = mem.optLong("total_bytes", 0),
                    usedBytes = mem.optLong("used_bytes", 0),
                    percent = mem.optDouble("percent", 0.0),
                    formatted = mem.optString("formatted", "-- / --")
                ),
                swap = SwapStatus(
                    totalBytes = swap.optLong("total_bytes", 0),
                    usedBytes = swap.optLong("used_bytes", 0),
                    percent = swap.optDouble("percent", 0.0),
                    formatted = swap.optString("formatted", "")
                ),
                network = NetworkStatus(
                    rxRateBytesSec = net.optLong("rx_rate_bytes_sec", 0),
                    txRateBytesSec = net.optLong("tx_rate_bytes_sec", 0),
                    rxRateFormatted = net.optString("rx_rate_formatted", "0 B/s"),
                    txRateFormatted = net.optString("tx_rate_formatted", "0 B/s"),
                    totalRxFormatted = net.optString("total_rx_formatted", "0 B"),
                    totalTxFormatted = net.optString("total_tx_formatted", "0 B")
                ),
                disk = primaryDisk,
                disks = (0 until (disks?.length() ?: 0)).mapNotNull { disks?.optJSONObject(it) }.map {
                    // Indices run up to the array length, or to zero when the key is missing;
                    // mapNotNull drops elements that are not objects, so [{...}, 5] yields a
                    // single partition.
                    DiskPartitionStatus(
                        mount = it.optString("mount", "/"),
                        device = it.optString("device", ""),
                        totalBytes = it.optLong("total_bytes", 0),
                        usedBytes = it.optLong("used_bytes", 0),
                        freeBytes = it.optLong("free_bytes", 0),
                        percent = it.optDouble("percent", 0.0),
                        formatted = it.optString("formatted", "-- / --")
                    )
                },
                combinedDisk = combined?.let {
                    // Inside a present combined_disk object, a missing percent or formatted reuses
                    // the primary disk's value, byte counts default to zero, count defaults to 1
                    // and freeFormatted defaults to empty.
                    CombinedDiskStatus(
                        totalBytes = it.optLong("total_bytes", 0),
                        usedBytes = it.optLong("used_bytes", 0),
                        freeBytes = it.optLong("free_bytes", 0),
                        percent = it.optDouble("percent", primaryDisk.percent),
                        formatted = it.optString("formatted", primaryDisk.formatted),
                        freeFormatted = it.optString("free_formatted", ""),
                        count = it.optInt("count", 1)
                    )
                } ?: CombinedDiskStatus(0, 0, 0, primaryDisk.percent, primaryDisk.formatted),
                uptime = UptimeStatus(
                    seconds = uptime.optLong("seconds", 0),
                    formatted = uptime.optString("formatted", "0m")
                ),
                app = app?.let {
                    // Release details exist only when app holds an object; otherwise app stays
                    // null. A missing version_code reads as 0.
                    AppVersionStatus(
                        versionCode = it.optInt("version_code", 0),
                        versionName = it.optString("version_name", ""),
                        downloadUrl = it.optString("download_url", "https://downloads.example/widget/"),
                        releaseNotes = it.optString("release_notes", "")
                    )
                }
            )
        }

        /**
         * Builds the snapshot shown when no report is usable: offline, hostname "Offline", zeroed
         * readings with "--" labels, app null, and the reason kept in errorMessage, with a generic
         * message as the default reason.
         */
        fun offline(reason: String = "Unable to reach server") = ServerStatus(
            isOnline = false,
            hostname = "Offline",
            timestamp = "",
            cpu = CpuStatus(0.0, 1, 0.0, 0.0),
            gpu = GpuStatus(false, "N/A", 0.0, 0.0, 0.0, "N/A"),
            memory = MemoryStatus(0, 0, 0.0, "-- / --"),
            swap = SwapStatus(0, 0, 0.0),
            network = NetworkStatus(0, 0, "--", "--", "--", "--"),
            disk = DiskStatus("/", 0.0, "-- / --"),
            uptime = UptimeStatus(0, "--"),
            errorMessage = reason
        )
    }
}
