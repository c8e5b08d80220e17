/*
 * Turns a status-server address typed by the user into a full endpoint URL, then fetches and
 * parses the server's status or history JSON off the main thread. fetchStatus and fetchHistory run
 * the same request loop: each normalizes its URL first, then makes up to three GET attempts. A 3xx
 * answer with a Location header moves the loop to the new address, a 200 answer is parsed, and any
 * other answer or exception becomes a failed Result. Callers never get an exception from either
 * fetch; they only see the returned Result.
 */
package com.seltevan.statuswidget.network

import com.seltevan.statuswidget.data.ServerHistory
import com.seltevan.statuswidget.data.ServerStatus
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HTTP client that fetches status and history data from a status server.
 */
object StatusClient {

    /**
     * Normalize user URLs into full http(s):// endpoints.
     *
     * Supported inputs:
     *   - http://192.168.122.10:8765/status.json
     *   - https://status.example.com
     *   - https://status.example.com/status.json
     *   - https://status.example.com/api/status
     *   - 192.168.122.10:8765       (→ http, append /status)
     */
    fun normalizeUrl(rawUrl: String): String {
        var clean = rawUrl.trim()

        // Determine scheme if not present
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) {
            val hostPart = clean.substringBefore('/').substringBefore(':')
            clean = if (hostPart.startsWith("10.") ||
                       hostPart.startsWith("") ||
                       hostPart.startsWith("127.") ||
                       hostPart == "localhost") {
                "http://$clean"
            } else {
                "https://$clean"
            }
        }

        // Parse path
        val urlObj = runCatching { URL(clean) }.getOrNull()
        // If URL construction fails, the path is empty and the code falls through to appending a
        // default endpoint.
        val path = urlObj?.path.orEmpty()

        // If no valid JSON/text path present, append default endpoint
        if (path.endsWith(".json") ||
            path.endsWith(".txt") ||
            path.endsWith("/status") ||
            path.endsWith("/api/status")) {
            // An address that already ends in a known endpoint is returned with its scheme but
            // otherwise unchanged.
            return clean
        }

        // Port 8765 → /status
        // Everything else → /status.json
        return if (clean.contains(":8765")) {
            clean + "/status"
        } else {
            clean + "/status.json"
        }
    }

    suspend fun fetchStatus(rawUrl: String): Result<ServerStatus> = withContext(Dispatchers.IO) {
        // Holds the connection that is currently open so the finally block can disconnect it on
        // every exit path.
        var connection: HttpURLConnection? = null
        try {
            var url = normalizeUrl(rawUrl)
            var redirectCount = 0
            val maxRedirects = 3

            // redirectCount only grows on a 3xx answer that has a Location header, so there are at
            // most three attempts before the redirect failure.
            while (redirectCount < maxRedirects) {
                // Append cache-busting query param
                val separator = if (url.contains("?")) "&" else "?"
                // The current millisecond time is added as a bare query value, so no two requests
                // share a URL that a cache could match.
                val cacheBustedUrl = url + separator + System.currentTimeMillis()

                val conn = (URL(cacheBustedUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("Accept", "application/json, text/plain, */*")
                    setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty("Connection", "close")
                    setRequestProperty("User-Agent", "UbuntuStatusWidget/1.0")
                    useCaches = false
                    // HttpURLConnection follows redirects to the same protocol on its own, so 3xx
                    // codes reach the loop mainly on http to https switches.
                    instanceFollowRedirects = true
                }
                connection = conn

                val responseCode = conn.responseCode

                // Handle redirects
                if (responseCode in 300..399) {
                    val newUrl = conn.getHeaderField("Location")
                    conn.disconnect()
                    // Cleared after the explicit disconnect so the finally block does not
                    // disconnect the same connection a second time.
                    connection = null

                    if (!newUrl.isNullOrBlank()) {
                        // Resolve relative URLs
                        url = if (newUrl.startsWith("http://") || newUrl.startsWith("https://")) {
                            newUrl
                        } else {
                            // A relative Location such as "/v2/status.json" is resolved against
                            // the URL of the current attempt.
                            URL(URL(url), newUrl).toString()
                        }
                        redirectCount++
                        continue
                    }
                }

                if (responseCode == 200) {
                    val body = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use {
                        it.readText()
                    }
                    // The finally block still runs after this return and closes the connection.
                    return@withContext Result.success(ServerStatus.fromJson(body))
                }

                val errorBody = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use {
                    it.readText()
                }
                // A 3xx answer without a Location header also ends up here. For example, a 404
                // with body "missing" yields "HTTP 404: missing".
                return@withContext Result.failure(Exception("HTTP $responseCode: ${errorBody ?: "Server error"}"))
            }

            // Exceeded max redirects
            return@withContext Result.failure(Exception("Failed to read response after $redirectCount redirects"))

        } catch (e: Exception) {
            // Catches anything thrown inside the try, such as bad URLs, timeouts, I/O errors or a
            // throwing fromJson, and wraps it in the failed Result.
            Result.failure(e)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Convert a user-provided URL to the history endpoint.
     * Replaces /status.json or /status.txt → /history.json, /status → /history,
     * or appends /history.json (port 8765 → /history).
     */
    fun normalizeHistoryUrl(rawUrl: String): String {
        // The raw address goes through normalizeUrl first, so scheme handling and default
        // endpoints match fetchStatus.
        val base = normalizeUrl(rawUrl)
        return when {
            base.endsWith("/status.json") -> base.replace("/status.json", "/history.json")
            base.endsWith("/status.txt") -> base.replace("/status.txt", "/history.json")
            // Also catches addresses ending in "/api/status", turning them into "/api/history".
            base.endsWith("/status") -> base.removeSuffix("/status") + "/history"
            base.endsWith("/api/status") -> base.replace("/api/status", "/api/history")
            else -> {
                // Reached by normalized addresses whose .json or .txt file is not one of the
                // status files.
                if (base.contains(":8765")) "$base/history" else "$base/history.json"
            }
        }
    }

    /**
     * Fetch historical snapshot data from the server's history endpoint.
     */
    suspend fun fetchHistory(rawUrl: String): Result<ServerHistory> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // The redirect loop below matches fetchStatus, except that it starts from the history
            // URL and parses with ServerHistory.
            var url = normalizeHistoryUrl(rawUrl)
            var redirectCount = 0
            val maxRedirects = 3

            while (redirectCount < maxRedirects) {
                // Append cache-busting query param
                val separator = if (url.contains("?")) "&" else "?"
                val cacheBustedUrl = url + separator + System.currentTimeMillis()

                val conn = (URL(cacheBustedUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("Accept", "application/json, text/plain, */*")
                    setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty("Connection", "close")
                    setRequestProperty("User-Agent", "UbuntuStatusWidget/1.0")
                    useCaches = false
                    instanceFollowRedirects = true
                }
                connection = conn

                val responseCode = conn.responseCode

                // Handle redirects
                if (responseCode in 300..399) {
                    val newUrl = conn.getHeaderField("Location")
                    conn.disconnect()
                    connection = null

                    if (!newUrl.isNullOrBlank()) {
                        url = if (newUrl.startsWith("http://") || newUrl.startsWith("https://")) {
                            newUrl
                        } else {
                            URL(URL(url), newUrl).toString()
                        }
                        redirectCount++
                        continue
                    }
                }

                if (responseCode == 200) {
                    val body = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use {
                        it.readText()
                    }
                    // Returns straight from withContext; the finally block still disconnects.
                    return@withContext Result.success(ServerHistory.fromJson(body))
                }

                val errorBody = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use {
                    it.readText()
                }
                // The error text uses the same "HTTP code: body" format as fetchStatus.
                return@withContext Result.failure(Exception("HTTP $responseCode: ${errorBody ?: "Server error"}"))
            }

            // Exceeded max redirects
            return@withContext Result.failure(Exception("Failed to read history response after $redirectCount redirects"))

        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Runs after every return, including failures, so no connection is left open.
            connection?.disconnect()
        }
    }

    /**
     * Both timeouts apply to each attempt separately, not to the whole redirect chain.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 10_000
}
