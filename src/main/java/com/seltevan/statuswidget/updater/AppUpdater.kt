package com.seltevan.statuswidget.updater

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.seltevan.statuswidget.data.AppVersionStatus
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * In-app updater: downloads the APK that the server announces and hands it to the system
 * installer through the app's FileProvider.
 */
object AppUpdater {

    private const val FALLBACK_APK_URL = "https://widget-host.example/ubuntu-status-widget.apk"
    private const val BYTES_PER_MB = 1024.0 * 1024.0

    /** The server's download_url when it is not blank and ends in ".apk", else the fallback. */
    fun resolveApkUrl(app: AppVersionStatus?): String =
        app?.downloadUrl?.takeIf { it.isNotBlank() && it.endsWith(".apk") } ?: FALLBACK_APK_URL

    /**
     * Downloads [url] into the cache folder that xml/file_paths shares. [onProgress] runs on the
     * main thread with the percent done and the megabytes read and expected.
     */
    suspend fun downloadApk(
        context: Context,
        url: String,
        onProgress: (percent: Int, downloadedMb: Double, totalMb: Double) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                val total = conn.contentLengthLong
                val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")
                var downloaded = 0L
                var lastPercent = -1
                conn.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                val mb = downloaded / BYTES_PER_MB
                                withContext(Dispatchers.Main) { onProgress(percent, mb, total / BYTES_PER_MB) }
                            }
                        }
                    }
                }
                file
            } finally {
                conn.disconnect()
            }
        }
    }

    /** Opens the system installer on [apk] through the app's FileProvider. */
    fun promptInstall(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
