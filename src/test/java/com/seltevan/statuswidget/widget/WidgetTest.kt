/*
 * Tests the 4x2 and 2x1 home-screen widgets under Robolectric's AppWidgetManager shadow, with a
 * local TestServer serving the status JSON that the providers fetch. Each test places widgets and
 * waits until the views built from their latest RemoteViews show an expected hostname. It then
 * changes the served response and drives one refresh path: an update broadcast, the manual refresh
 * action, a refresh button, the alarm, a package replace or the background worker. A new hostname
 * per step makes each wait prove that a fresh fetch and render happened. setUp starts WorkManager
 * and saves the server URL before any widget is placed, because placing a widget alone leads to a
 * render.
 */
package com.seltevan.statuswidget.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.WorkManager
import com.seltevan.statuswidget.R
import com.seltevan.statuswidget.TestServer
import com.seltevan.statuswidget.context
import com.seltevan.statuswidget.data.CpuStatus
import com.seltevan.statuswidget.data.DiskPartitionStatus
import com.seltevan.statuswidget.data.MemoryStatus
import com.seltevan.statuswidget.data.ServerStatus
import com.seltevan.statuswidget.saveServerUrl
import com.seltevan.statuswidget.startWorkManager
import com.seltevan.statuswidget.statusJson
import com.seltevan.statuswidget.ui.HistoryActivity
import com.seltevan.statuswidget.util.MetricThresholds
import com.seltevan.statuswidget.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val server = TestServer()
    /**
     * Created with the test instance, so the shadow wraps the AppWidgetManager of the shared test
     * context.
     */
    private val manager = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun setUp() {
        startWorkManager()
        saveServerUrl("${server.base}/status.json")
    }

    @After
    fun tearDown() = server.close()

    /**
     * Returns the view built from the widget's most recent RemoteViews, so every helper call reads
     * the current render.
     */
    private fun view(id: Int) = manager.getViewFor(id)
    private fun text(widget: Int, view: Int) = view(widget).findViewById<TextView>(view).text.toString()
    private fun progress(widget: Int, view: Int) = view(widget).findViewById<ProgressBar>(view).progress
    private fun place4x2() = manager.createWidget(StatusWidgetProvider::class.java, R.layout.widget_status)
    private fun place2x1() = manager.createWidget(StatusWidget2x1Provider::class.java, R.layout.widget_status_2x1)
    /**
     * An explicit broadcast to one provider class, delivered only to that widget type.
     */
    private fun send(provider: Class<*>, action: String) =
        context.sendBroadcast(Intent(action).setComponent(ComponentName(context, provider)))

    @Test
    fun statusWidgetRendersReadingThenOffline() {
        server.route("/status.json", body = statusJson(versionCode = 13))
        val id = place4x2()
        waitUntil("render") { text(id, R.id.widget_hostname) == "web-01" }
        assertEquals("• 1d", text(id, R.id.widget_uptime))
        // Only the HH:MM:SS shape is checked, because the value depends on the clock at render
        // time.
        assertTrue(text(id, R.id.widget_updated_time).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertEquals(listOf("42%", "51°C", "N/A", "37%", "3.0G", "SW 25%", "↓ 12.5 MB/s   ⬆ 0 B/s"),
            listOf(R.id.widget_cpu_text, R.id.widget_cpu_temp, R.id.widget_gpu_text, R.id.widget_ram_text,
                R.id.widget_ram_detail, R.id.widget_swap_text, R.id.widget_net_text).map { text(id, it) })
        assertEquals(listOf(42, 37, 10), listOf(R.id.widget_cpu_bar, R.id.widget_ram_bar, R.id.widget_net_bar).map { progress(id, it) })
        // The served status carries version code 13, and the 4x2 widget shows its update badge for
        // it.
        assertEquals(View.VISIBLE, view(id).findViewById<View>(R.id.widget_update_badge).visibility)

        // A 500 response makes the widget render its offline placeholders and hide the badge.
        server.route("/status.json", 500, "down")
        // The broadcast the system sends for a widget update, limited here to this one widget id.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(context, StatusWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        waitUntil("offline") { text(id, R.id.widget_hostname) == "Offline" }
        assertEquals(listOf("--%", "--°C", "--"), listOf(R.id.widget_cpu_text, R.id.widget_cpu_temp, R.id.widget_ram_detail).map { text(id, it) })
        assertEquals(View.GONE, view(id).findViewById<View>(R.id.widget_update_badge).visibility)
    }

    @Test
    fun twoByOneWidgetRendersColoursDotAndDisk() {
        server.route("/status.json", body = statusJson())
        val id = place2x1()
        waitUntil("render") { text(id, R.id.widget_hostname) == "web-01" }
        assertEquals(R.drawable.dot_warning,
            shadowOf(view(id).findViewById<ImageView>(R.id.widget_status_dot).drawable).createdFromResId)
        assertEquals("42% 51°", text(id, R.id.widget_cpu_text))
        assertEquals(Color.parseColor("#0284C7"), view(id).findViewById<TextView>(R.id.widget_cpu_text).currentTextColor)
        // The free amount shown below is the total minus the used amount: 200 − 151 = 49 GB.
        assertEquals("75% • 151 GB / 200 GB", text(id, R.id.widget_disk_text))
        // Green at 75%, below the 85% at which getDiskColor turns amber in thresholdBands.
        assertEquals(Color.parseColor("#059669"), view(id).findViewById<TextView>(R.id.widget_disk_text).currentTextColor)
        assertEquals("49 GB free", text(id, R.id.widget_disk_free))
        assertEquals(75, progress(id, R.id.widget_disk_bar))

        server.route("/status.json", 500, "down")
        // The manual-refresh action constant is defined on StatusWidgetProvider, but here it is
        // sent to the 2x1 provider, which must react to it as well.
        send(StatusWidget2x1Provider::class.java, StatusWidgetProvider.ACTION_MANUAL_REFRESH)
        waitUntil("offline") { text(id, R.id.widget_hostname) == "Offline" }
        assertEquals(R.drawable.dot_offline,
            shadowOf(view(id).findViewById<ImageView>(R.id.widget_status_dot).drawable).createdFromResId)
        assertEquals("DISK --%", text(id, R.id.widget_disk_text))
    }

    @Test
    fun everyRefreshPathRendersBothWidgets() {
        server.route("/status.json", body = statusJson(hostname = "a"))
        val big = place4x2()
        val small = place2x1()
        // Both widgets must show the host, so a path that renders only one widget type never
        // satisfies the wait.
        val both = { host: String -> text(big, R.id.widget_hostname) == host && text(small, R.id.widget_hostname) == host }
        waitUntil("first render") { both("a") }

        server.route("/status.json", body = statusJson(hostname = "b"))
        // Each of the three paths below must re-render both widget types, even the refresh buttons
        // that belong to a single widget.
        StatusWidgetProvider.triggerUpdate(context)
        waitUntil("triggerUpdate") { both("b") }

        server.route("/status.json", body = statusJson(hostname = "c"))
        view(small).findViewById<View>(R.id.widget_btn_refresh).performClick()
        waitUntil("2x1 refresh button") { both("c") }

        server.route("/status.json", body = statusJson(hostname = "d"))
        view(big).findViewById<View>(R.id.widget_btn_refresh).performClick()
        waitUntil("refresh button") { both("d") }
    }

    @Test
    fun periodicAlarmIsScheduledFiredAndCancelled() {
        server.route("/status.json", body = statusJson(hostname = "a"))
        val id = place4x2()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // single() requires that placing one widget scheduled exactly one alarm. It repeats every
        // 300,000 ms (five minutes) on the elapsed-realtime clock, which does not wake the device.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(300_000L, alarm.interval)
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
        waitUntil("render") { text(id, R.id.widget_hostname) == "a" }

        server.route("/status.json", body = statusJson(hostname = "b"))
        // Sends the alarm's PendingIntent directly, which is the same work the alarm does when it
        // fires.
        alarm.operation!!.send()
        waitUntil("alarm refresh") { text(id, R.id.widget_hostname) == "b" }
        server.route("/status.json", body = statusJson(hostname = "c"))
        send(StatusWidgetProvider::class.java, Intent.ACTION_MY_PACKAGE_REPLACED)
        waitUntil("package replaced refresh") { text(id, R.id.widget_hostname) == "c" }

        // Disabling removes the alarm, and enabling schedules exactly one again, with no duplicate
        // left behind.
        StatusWidgetProvider().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertNull(alarms.peekNextScheduledAlarm())
        StatusWidgetProvider().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun backgroundSyncIsEnqueuedOnceAndRendersWidgets() {
        server.route("/status.json", body = statusJson(hostname = "a"))
        val id = place4x2()
        waitUntil("render") { text(id, R.id.widget_hostname) == "a" }

        server.route("/status.json", body = statusJson(hostname = "b"))
        // Enabling the 2x1 provider enqueues the background worker, which here re-renders the 4x2
        // widget that is already placed.
        StatusWidget2x1Provider().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        waitUntil("worker render") { text(id, R.id.widget_hostname) == "b" }
        // Placing another widget must not add a second entry under the unique work name
        // status_sync.
        place2x1()
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("status_sync").get().size)
    }

    @Test
    fun tapsOpenHistory() {
        server.route("/status.json", body = statusJson(versionCode = 13))
        val big = place4x2()
        val small = place2x1()
        waitUntil("render") { text(small, R.id.widget_hostname) == "web-01" && text(big, R.id.widget_hostname) == "web-01" }
        val app = shadowOf(context)
        // Each pair is a widget and the view to tap. nextStartedActivity removes the intent it
        // returns, so each click is checked on its own.
        for ((widget, view) in listOf(big to R.id.widget_root, big to R.id.widget_update_badge,
                small to R.id.widget_root, small to R.id.widget_update_badge, small to R.id.widget_disk_container)) {
            // widget_root is clicked on the widget's view itself, and any other id is looked up
            // inside it.
            view(widget).let { if (view == R.id.widget_root) it else it.findViewById(view) }.performClick()
            assertEquals(HistoryActivity::class.java.name, app.nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun thresholdBands() {
        // Partitions are dropped so that each later copy changes one reading. This baseline gets
        // the online dot.
        val online = ServerStatus.fromJson(statusJson()).copy(disks = emptyList())
        assertEquals(R.drawable.dot_offline, MetricThresholds.getStatusDotDrawable(ServerStatus.offline()))
        assertEquals(R.drawable.dot_online, MetricThresholds.getStatusDotDrawable(online))
        // A CpuStatus with 80.0 in its first field gives the warning dot. A memory reading of 92.0
        // or a single partition at 95.0 gives the critical dot.
        assertEquals(R.drawable.dot_warning, MetricThresholds.getStatusDotDrawable(online.copy(cpu = CpuStatus(80.0, 4, 0.0, 0.0))))
        assertEquals(R.drawable.dot_critical, MetricThresholds.getStatusDotDrawable(online.copy(memory = MemoryStatus(0, 0, 92.0, ""))))
        val worstPartition = online.copy(disks = listOf(DiskPartitionStatus("/data", "sdb", 0, 0, 0, 95.0, "")))
        assertEquals(R.drawable.dot_critical, MetricThresholds.getStatusDotDrawable(worstPartition))

        val (red, amber) = Color.parseColor("#DC2626") to Color.parseColor("#D97706")
        // getCpuColor checks each argument against its own bands. Below 75 on both gives blue.
        // 75.0 in either argument already gives amber. Red starts at 90 for the first argument but
        // at 85 for the second.
        assertEquals(listOf(Color.parseColor("#0284C7"), amber, amber, red, red),
            listOf(74.9 to 74.9, 75.0 to 0.0, 0.0 to 75.0, 90.0 to 0.0, 0.0 to 85.0).map { MetricThresholds.getCpuColor(it.first, it.second) })
        // Each band starts at its own value: GPU is amber at 80 and red by 92, RAM amber at 80 and
        // red at 90, and disk amber at 85 and red by 92. Values .1 below each start keep the base
        // colour.
        assertEquals(listOf(Color.parseColor("#059669"), amber, red),
            listOf(79.9, 80.0, 92.0).map { MetricThresholds.getGpuColor(it, 0.0) })
        assertEquals(listOf(Color.parseColor("#7C3AED"), amber, red), listOf(79.9, 80.0, 90.0).map { MetricThresholds.getRamColor(it) })
        assertEquals(listOf(Color.parseColor("#059669"), amber, red), listOf(84.9, 85.0, 92.0).map { MetricThresholds.getDiskColor(it) })
    }
}
