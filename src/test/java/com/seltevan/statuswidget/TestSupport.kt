package com.seltevan.statuswidget

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import com.seltevan.statuswidget.preferences.WidgetPreferences
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A status server on 127.0.0.1 that serves what each test sets. */
class TestServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    val hits = AtomicInteger()
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            val route = routes[exchange.requestURI.path]
            if (route == null) reply(exchange, 404, "not found".toByteArray()) else route(exchange)
            exchange.close()
        }
        server.start()
    }

    fun reply(exchange: HttpExchange, code: Int, body: ByteArray, vararg headers: Pair<String, String>) {
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    fun route(path: String, code: Int = 200, body: String = "", vararg headers: Pair<String, String>) {
        routes[path] = { reply(it, code, body.toByteArray(), *headers) }
    }

    fun bytes(path: String, body: ByteArray) {
        routes[path] = { reply(it, 200, body) }
    }

    override fun close() = server.stop(0)
}

fun statusJson(
    hostname: String = "web-01",
    cpu: Double = 42.5,
    versionCode: Int? = null,
    downloadUrl: String = "",
    notes: String = "Faster charts",
    swapTotal: Long = 2147483648,
    gpu: Boolean = false,
) = """
{"status":"online","hostname":"$hostname","timestamp":"2026-12-17T10:00:00",
 "cpu":{"percent":$cpu,"cores":4,"load_1m":0.5,"temperature_c":51.0},
 "gpu":{"available":$gpu,"name":"RTX 4000","percent":12.0,"temperature_c":40.0,"memory_formatted":"1.0 / 8.0 GB"},
 "memory":{"total_bytes":8589934592,"used_bytes":3221225472,"percent":37.5,"formatted":"3.0 GB / 8.0 GB"},
 "swap":{"total_bytes":$swapTotal,"used_bytes":536870912,"percent":25.0,"formatted":""},
 "network":{"rx_rate_bytes_sec":13107200,"tx_rate_bytes_sec":0,"rx_rate_formatted":"12.5 MB/s",
  "tx_rate_formatted":"0 B/s","total_rx_formatted":"1 GB","total_tx_formatted":"2 GB"},
 "disk":{"mount":"/","percent":61.0,"formatted":"61 GB / 100 GB"},
 "disks":[{"mount":"/","device":"/dev/sda1","total_bytes":100,"used_bytes":61,"free_bytes":39,"percent":61.0,"formatted":"61 / 100"},
  {"mount":"/data","device":"/dev/sdb1","total_bytes":100,"used_bytes":90,"free_bytes":10,"percent":90.0,"formatted":"90 / 100"}],
 "combined_disk":{"total_bytes":200,"used_bytes":151,"free_bytes":49,"percent":75.5,"formatted":"151 GB / 200 GB",
  "free_formatted":"49 GB free","count":2},
 "uptime":{"seconds":90061,"formatted":"1d 1h"}
 ${if (versionCode == null) "" else ""","app":{"version_code":$versionCode,"version_name":"1.5.0",
  "download_url":"$downloadUrl","release_notes":"$notes"}"""}
}
""".trimIndent()

val context: android.app.Application get() = RuntimeEnvironment.getApplication()

fun saveServerUrl(url: String) {
    WidgetPreferences(context).serverUrl = url
}

/** Runs the main looper until [condition] holds, as the app's coroutines finish their I/O. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Starts the launcher activity that the manifest declares, as a launcher would. */
fun launchFromLauncher(): Activity {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    intent.setClassName(info.packageName, info.name)
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.name) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Starts WorkManager through the manifest's androidx.startup provider, as Android does. */
fun startWorkManager() {
    // Robolectric keeps these singletons between tests, still bound to an earlier test's app.
    val singletons = mapOf("androidx.work.impl.WorkManagerImpl" to listOf("sDelegatedInstance", "sDefaultInstance"),
        "androidx.startup.AppInitializer" to listOf("sInstance"))
    for ((type, fields) in singletons) for (name in fields) {
        Class.forName(type).getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
}
