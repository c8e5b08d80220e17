/*
 * Tests the in-app update flow under Robolectric. A local TestServer serves a status document that
 * advertises version code 13, along with an APK body. The settings screen and HistoryActivity each
 * show an update card, download the APK and hand it to the installer through the FileProvider.
 * serveUpdate must run before a screen opens, because the waits only watch for the card to appear
 * and never trigger a fetch. The notifier tests drive UpdateNotifier directly and check the
 * version code it records in WidgetPreferences.
 */
package com.seltevan.statuswidget.updater

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import com.seltevan.statuswidget.TestServer
import com.seltevan.statuswidget.context
import com.seltevan.statuswidget.data.AppVersionStatus
import com.seltevan.statuswidget.databinding.ActivityHistoryBinding
import com.seltevan.statuswidget.databinding.ActivityMainBinding
import com.seltevan.statuswidget.launchFromLauncher
import com.seltevan.statuswidget.notification.UpdateNotifier
import com.seltevan.statuswidget.preferences.WidgetPreferences
import com.seltevan.statuswidget.saveServerUrl
import com.seltevan.statuswidget.statusJson
import com.seltevan.statuswidget.ui.HistoryActivity
import com.seltevan.statuswidget.waitUntil
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val server = TestServer()
    /**
     * A 300,000-byte body whose bytes cycle through 0..250, so a truncated, padded or reordered
     * copy fails the byte comparison in assertInstallerOpened.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * A getter, so each read wraps the current NotificationManager and sees everything posted so
     * far.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = server.close()

    /** FileProvider keeps each authority's roots in a static cache, which outlives a test's data folder. */
    @Before
    fun clearFileProviderCache() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The status document points at downloadPath, but the APK bytes are only routed at /app.apk,
     * so any other path makes the download request an unrouted address.
     */
    private fun serveUpdate(downloadPath: String = "/app.apk", notes: String = "Faster charts") {
        server.route("/status.json", body = statusJson(versionCode = 13, downloadUrl = "${server.base}$downloadPath", notes = notes))
        server.bytes("/app.apk", apk)
        saveServerUrl("${server.base}/status.json")
    }

    private fun openSettings() = launchFromLauncher().let {
        // The first child of android.R.id.content is the root of the inflated layout that the
        // generated binding binds to. The activity is returned with it so that started activities
        // can be read from its shadow.
        it to ActivityMainBinding.bind(it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    /** The installer intent: the downloaded file through the FileProvider, readable by the installer. */
    private fun assertInstallerOpened(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.seltevan.statuswidget.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver follows the URI through the FileProvider back to
        // the saved file, which proves the whole served body was written.
        assertArrayEquals(apk, context.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun settingsCardDownloadsAndOpensInstaller() {
        serveUpdate()
        val (activity, binding) = openSettings()
        waitUntil("update card") { binding.cardUpdateAvailable.isShown }
        assertEquals("New Update Available", binding.textUpdateTitle.text.toString())
        assertEquals("v1.5.0", binding.textUpdateVersionTag.text.toString())
        assertEquals("Faster charts", binding.textUpdateNotes.text.toString())

        binding.btnDownloadUpdate.performClick()
        // Checked straight after the click, before any wait, so the button is already disabled
        // while the download runs.
        assertTrue(!binding.btnDownloadUpdate.isEnabled)
        waitUntil("download") { binding.textUpdateDownloadStatus.text == "Download complete. Opening installer..." }
        assertEquals(100, binding.progressUpdateDownload.progress)
        assertInstallerOpened(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failedDownloadIsReportedAndCanBeRetried() {
        // With empty notes the card shows the generic sentence asserted below instead of a blank
        // line.
        serveUpdate(downloadPath = "/gone.apk", notes = "")
        val (_, binding) = openSettings()
        waitUntil("update card") { binding.cardUpdateAvailable.isShown }
        assertEquals("A new version is available for download.", binding.textUpdateNotes.text.toString())
        binding.btnDownloadUpdate.performClick()
        // Only the status prefix is matched, since more may follow the HTTP code, while the toast
        // below must equal that text exactly.
        waitUntil("failure") { binding.textUpdateDownloadStatus.text.startsWith("Download failed: HTTP 404") }
        assertEquals("Download failed: HTTP 404", ShadowToast.getTextOfLatestToast())
        // The button is enabled again after the failure, so the download can be retried.
        assertTrue(binding.btnDownloadUpdate.isEnabled)
    }

    @Test
    fun historyCardDownloadsThroughResolvedUrl() {
        serveUpdate()
        // HistoryActivity is built directly rather than through the launcher, and setup() drives
        // it to the resumed state.
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val binding = ActivityHistoryBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        waitUntil("update card") { binding.cardHistoryUpdate.isShown }
        assertEquals("v1.5.0", binding.textHistoryUpdateVersion.text.toString())
        binding.btnHistoryDownloadUpdate.performClick()
        waitUntil("download") { binding.textHistoryUpdateStatus.text == "Download complete. Opening installer..." }
        assertInstallerOpened(shadowOf(activity).nextStartedActivity)

        // resolveApkUrl returns this address for a null status, for a .zip URL and for a blank
        // URL. The download above used the served /app.apk URL instead.
        val fallback = "https://widget-host.example/ubuntu-status-widget.apk"
        assertEquals(fallback, AppUpdater.resolveApkUrl(null))
        assertEquals(fallback, AppUpdater.resolveApkUrl(AppVersionStatus(13, "1.5.0", "https://x.example/app.zip", "")))
        assertEquals(fallback, AppUpdater.resolveApkUrl(AppVersionStatus(13, "1.5.0", " ", "")))
    }

    @Test
    fun settingsScreenPostsUpdateNotificationOnce() {
        // Without this grant UpdateNotifier posts nothing, as the next test shows.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        serveUpdate()
        val (_, binding) = openSettings()
        waitUntil("update card") { binding.cardUpdateAvailable.isShown }
        // single() fails on zero or several notifications, so opening the screen posted exactly
        // one.
        val notification = notifications.allNotifications.single()
        assertEquals(UpdateNotifier.CHANNEL_ID, notification.channelId)
        assertEquals(HistoryActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component?.className)
        assertEquals(13, WidgetPreferences(context).lastNotifiedVersionCode)
    }

    @Test
    fun notifierSkipsOldVersionsRepeatsAndMissingPermission() {
        fun version(code: Int) = AppVersionStatus(code, "v$code", "", "")
        // No permission is granted yet, so nothing is posted and no code is recorded. That is why
        // the later call for 14 still posts.
        UpdateNotifier.checkAndNotifyUpdate(context, version(14))
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(0, WidgetPreferences(context).lastNotifiedVersionCode)

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        UpdateNotifier.checkAndNotifyUpdate(context, version(12))
        assertEquals(0, notifications.allNotifications.size)
        UpdateNotifier.checkAndNotifyUpdate(context, version(14))
        assertEquals(1, notifications.allNotifications.size)
        // Clearing the shown notifications keeps the stored code 14. The next two calls are judged
        // against it: 13 is older and 14 repeats, so neither posts, while 15 is newer and posts
        // one.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        UpdateNotifier.checkAndNotifyUpdate(context, version(13))
        UpdateNotifier.checkAndNotifyUpdate(context, version(14))
        assertEquals(0, notifications.allNotifications.size)
        UpdateNotifier.checkAndNotifyUpdate(context, version(15))
        assertEquals(1, notifications.allNotifications.size)
    }
}
