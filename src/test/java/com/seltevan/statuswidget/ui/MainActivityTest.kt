package com.seltevan.statuswidget.ui

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.seltevan.statuswidget.R
import com.seltevan.statuswidget.TestServer
import com.seltevan.statuswidget.context
import com.seltevan.statuswidget.databinding.ActivityMainBinding
import com.seltevan.statuswidget.launchFromLauncher
import com.seltevan.statuswidget.preferences.WidgetPreferences
import com.seltevan.statuswidget.saveServerUrl
import com.seltevan.statuswidget.statusJson
import com.seltevan.statuswidget.waitUntil
import com.seltevan.statuswidget.widget.StatusWidgetProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestServer()
    private val url get() = "${server.base}/status.json"

    @After
    fun tearDown() = server.close()

    private fun open(): Pair<MainActivity, ActivityMainBinding> {
        val activity = launchFromLauncher() as MainActivity
        return activity to ActivityMainBinding.bind(activity.findViewById<View>(android.R.id.content).let {
            (it as android.view.ViewGroup).getChildAt(0)
        })
    }

    private fun ActivityMainBinding.liveText() = textLiveStatus.text.toString()

    @Test
    fun launcherOpensSettingsWithEveryBoundView() {
        saveServerUrl(url)
        val (activity, binding) = open()
        assertTrue(activity is MainActivity)
        assertEquals(binding.root, binding.cardLivePreview.parent.parent)
        assertEquals("v1.4.3", binding.textAppVersion.text.toString())
    }

    @Test
    fun openingShowsReadingAndPushesItToWidgets() {
        server.route("/status.json", body = statusJson(hostname = "before"))
        saveServerUrl(url)
        val widgetManager = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgetManager.createWidget(StatusWidgetProvider::class.java, R.layout.widget_status)
        val hostname = { widgetManager.getViewFor(widgetId).findViewById<TextView>(R.id.widget_hostname).text.toString() }
        waitUntil("first widget render") { hostname() == "before" }

        server.route("/status.json", body = statusJson(gpu = true, swapTotal = 0))
        val (_, binding) = open()
        assertEquals(url, binding.editServerUrl.text.toString())
        waitUntil("live status") { binding.liveText().startsWith("✅") }
        val text = binding.liveText()
        listOf("Connected to web-01", "CPU:       42.5% (4 cores, 51.0°C)", "GPU:       RTX 4000",
            "Memory:    37.5% (3.0 GB / 8.0 GB)", "Swap:      Disabled", "⬇ 12.5 MB/s | ⬆ 0 B/s", "Uptime:    1d 1h")
            .forEach { assertTrue("$it in $text", text.contains(it)) }
        assertEquals("web-01", hostname())
    }

    @Test
    fun saveRejectsEmptyAndSavesTrimmedUrl() {
        server.route("/status.json", body = statusJson())
        saveServerUrl("${server.base}/missing.json")
        val (_, binding) = open()
        binding.editServerUrl.setText("   ")
        binding.btnSaveSettings.performClick()
        assertEquals("Please enter a valid URL", ShadowToast.getTextOfLatestToast())
        assertEquals("${server.base}/missing.json", WidgetPreferences(context).serverUrl)

        binding.editServerUrl.setText("  $url  ")
        binding.btnSaveSettings.performClick()
        assertEquals("Server URL saved", ShadowToast.getTextOfLatestToast())
        assertEquals(url, WidgetPreferences(context).serverUrl)
        waitUntil("connection test of the saved URL") { binding.liveText().contains("Connected to web-01") }
    }

    @Test
    fun testConnectionShowsEachKindOfError() {
        server.route("/bad.json", body = "<html>not json</html>")
        saveServerUrl(url)
        val (_, binding) = open()
        waitUntil("404 error") { binding.liveText().contains("HTTP 404: not found") }
        assertTrue(binding.liveText().startsWith("❌ Error connecting:"))

        binding.editServerUrl.setText("${server.base}/bad.json")
        binding.btnTestConnection.performClick()
        waitUntil("parse error") { binding.liveText().startsWith("❌ Error connecting:") && !binding.liveText().contains("404") }

        server.close()
        binding.editServerUrl.setText(url)
        binding.btnTestConnection.performClick()
        waitUntil("unreachable error") { binding.liveText().contains("Connection refused") }
    }

    @Test
    fun updateWidgetButtonRefreshesPlacedWidgets() {
        saveServerUrl(url)
        val (_, binding) = open()
        val widgetManager = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgetManager.createWidget(StatusWidgetProvider::class.java, R.layout.widget_status)
        val hostname = { widgetManager.getViewFor(widgetId).findViewById<TextView>(R.id.widget_hostname).text.toString() }
        waitUntil("offline widget") { hostname() == "Offline" }

        server.route("/status.json", body = statusJson())
        binding.btnUpdateWidget.performClick()
        waitUntil("widget refreshed by the button") { hostname() == "web-01" }
    }

    @Test
    fun viewHistoryOpensHistoryScreen() {
        saveServerUrl(url)
        val (activity, binding) = open()
        binding.btnViewHistory.performClick()
        assertEquals(HistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun notificationChannelOnceThePermissionIsGranted() {
        saveServerUrl(url)
        val notifications = context.getSystemService(NotificationManager::class.java)
        val (activity, _) = open()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        assertNull(notifications.getNotificationChannel("app_updates"))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(notifications.getNotificationChannel("app_updates"))

        notifications.deleteNotificationChannel("app_updates")
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        assertNotNull(notifications.getNotificationChannel("app_updates"))
    }
}
