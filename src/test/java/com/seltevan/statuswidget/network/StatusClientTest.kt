package com.seltevan.statuswidget.network

import com.seltevan.statuswidget.TestServer
import com.seltevan.statuswidget.context
import com.seltevan.statuswidget.data.ServerStatus
import com.seltevan.statuswidget.preferences.WidgetPreferences
import com.seltevan.statuswidget.statusJson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusClientTest {

    @Test
    fun normalizesTheDocumentedForms() {
        val forms = mapOf(
            "http://192.168.122.10:8765/status.json" to "http://192.168.122.10:8765/status.json",
            "https://status.example.com" to "https://status.example.com/status.json",
            "https://status.example.com/status.json" to "https://status.example.com/status.json",
            "https://status.example.com/api/status" to "https://status.example.com/api/status",
            " 192.168.122.10:8765 " to "http://192.168.122.10:8765/status",
        )
        forms.forEach { (raw, expected) -> assertEquals(raw, expected, StatusClient.normalizeUrl(raw)) }
        val history = mapOf(
            "http://192.168.122.10:8765/status.json" to "http://192.168.122.10:8765/history.json",
            "https://status.example.com" to "https://status.example.com/history.json",
            "https://status.example.com/api/status" to "https://status.example.com/api/history",
            "192.168.122.10:8765" to "http://192.168.122.10:8765/history",
            "https://status.example.com/status.txt" to "https://status.example.com/history.json",
        )
        history.forEach { (raw, expected) -> assertEquals(raw, expected, StatusClient.normalizeHistoryUrl(raw)) }
    }

    @Test
    fun followsRedirectsAndReportsHttpErrors() = TestServer().use { server ->
        server.route("/status.json", body = statusJson())
        server.route("/moved.json", 302, "", "Location" to "${server.base}/status.json")
        server.route("/dir/relative.json", 301, "", "Location" to "../status.json")
        server.route("/loop.json", 302, "", "Location" to "/loop.json")
        server.route("/down.json", 503, "maintenance")
        runBlocking {
            assertEquals("web-01", StatusClient.fetchStatus("${server.base}/moved.json").getOrThrow().hostname)
            assertEquals("web-01", StatusClient.fetchStatus("${server.base}/dir/relative.json").getOrThrow().hostname)
            val loop = StatusClient.fetchStatus("${server.base}/loop.json").exceptionOrNull()!!
            assertTrue(loop.message, loop.message!!.contains("redirect"))
            assertEquals("HTTP 503: maintenance", StatusClient.fetchStatus("${server.base}/down.json").exceptionOrNull()!!.message)
            assertEquals("HTTP 404: not found", StatusClient.fetchHistory("${server.base}/status.json").exceptionOrNull()!!.message)
        }
    }

    @Test
    fun fromJsonFallsBackForMissingSections() {
        val status = ServerStatus.fromJson("""{"status":"online","disk":{"percent":70.0,"formatted":"70 / 100"}}""")
        assertTrue(status.isOnline)
        assertEquals("ubuntu", status.hostname)
        assertEquals(1, status.cpu.cores)
        assertEquals("-- / --", status.memory.formatted)
        assertEquals("0m", status.uptime.formatted)
        assertFalse(status.gpu.available)
        assertNull(status.app)
        assertTrue(status.disks.isEmpty())
        assertEquals(70.0, status.combinedDisk.percent, 0.0)
        assertEquals("70 / 100", status.combinedDisk.formatted)

        val full = ServerStatus.fromJson(statusJson(versionCode = 13))
        assertEquals(listOf("/", "/data"), full.disks.map { it.mount })
        assertEquals("49 GB free", full.combinedDisk.freeFormatted)
        assertEquals(2, full.combinedDisk.count)
        assertEquals(13, full.app!!.versionCode)
        assertEquals(0, ServerStatus.fromJson("""{"app":{}}""").app!!.versionCode)
        assertEquals("-- / --", ServerStatus.offline().combinedDisk.formatted)
    }

    @Test
    fun serverUrlReadsBackDefaultsAndTrims() {
        val prefs = WidgetPreferences(context)
        assertEquals(WidgetPreferences.DEFAULT_URL, prefs.serverUrl)
        prefs.serverUrl = "  http://127.0.0.1:8765/status  "
        assertEquals("http://127.0.0.1:8765/status", prefs.serverUrl)
        for (legacy in listOf("http://10.0.0.1:8765", "http://10.0.0.1", "10.0.0.1:8765")) {
            prefs.serverUrl = legacy
            assertEquals(WidgetPreferences.DEFAULT_URL, prefs.serverUrl)
        }
        prefs.serverUrl = "   "
        assertEquals("", prefs.serverUrl)
    }
}
