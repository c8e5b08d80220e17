/*
 * Renders server health into a compact home-screen widget and wires up its tap targets. System and
 * custom broadcasts arriving through onUpdate or onReceive each take a goAsync PendingResult and
 * hand it to StatusWidgetProvider.refreshAllWidgets. updateWidgetsWithStatus instead pushes an
 * already fetched ServerStatus to every placed instance of this provider. Each instance gets a new
 * RemoteViews that bind2x1StatusViews fills: setupIntents attaches the click targets first, then
 * either the online branch writes every metric with MetricThresholds colors or the offline branch
 * writes placeholders.
 */
package com.seltevan.statuswidget.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.seltevan.statuswidget.R
import com.seltevan.statuswidget.data.ServerStatus
import com.seltevan.statuswidget.notification.UpdateNotifier
import com.seltevan.statuswidget.ui.HistoryActivity
import com.seltevan.statuswidget.util.MetricThresholds
import com.seltevan.statuswidget.worker.StatusSyncWorker

/**
 * Holds no instance state, so every path works only from the Context and Intent it is handed.
 */
class StatusWidget2x1Provider : AppWidgetProvider() {

    companion object {
        /**
         * Three of the four PendingIntents target HistoryActivity and differ only in extras and
         * flags, which PendingIntent matching ignores. The distinct request codes keep them apart,
         * so FLAG_UPDATE_CURRENT does not overwrite one with another.
         */
        private const val REQUEST_CODE_REFRESH_2X1 = 2001
        private const val REQUEST_CODE_APP_2X1 = 2002
        private const val REQUEST_CODE_UPDATE_DOWNLOAD_2X1 = 2003
        private const val REQUEST_CODE_DISK_2X1 = 2004

        /**
         * Returns early when no 2x1 instance is placed. Otherwise each id gets its own new
         * RemoteViews, and updateAppWidget replaces that instance's whole layout with it.
         */
        fun updateWidgetsWithStatus(context: Context, status: ServerStatus, updatedTime: String) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetCn = ComponentName(context, StatusWidget2x1Provider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(widgetCn)
            if (appWidgetIds.isEmpty()) return
            for (id in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.widget_status_2x1)
                bind2x1StatusViews(context, views, status, updatedTime)
                appWidgetManager.updateAppWidget(id, views)
            }
        }

        /**
         * setupIntents runs before the status branch, so the tap targets are set in both the
         * online and offline states.
         */
        fun bind2x1StatusViews(context: Context, views: RemoteViews, status: ServerStatus, updatedTime: String) {
            setupIntents(context, views)
            if (status.isOnline) {
                // 2. Status Dot (adaptive across three health states)
                views.setImageViewResource(R.id.widget_status_dot, MetricThresholds.getStatusDotDrawable(status))

                // 3. Hostname
                views.setTextViewText(R.id.widget_hostname, status.hostname)

                // 4. Uptime
                val uptimeText = formatCompactUptime(status.uptime.seconds)
                views.setTextViewText(R.id.widget_uptime, uptimeText)

                // Timestamp / Update Badge
                views.setTextViewText(R.id.widget_updated_time, updatedTime)
                // The badge is shown or hidden explicitly on every bind. Its click uses its own
                // request code, so it leaves the root PendingIntent to HistoryActivity intact.
                if (UpdateNotifier.isUpdateAvailable(status.app)) {
                    views.setViewVisibility(R.id.widget_update_badge, View.VISIBLE)
                    val updateIntent = Intent(context, HistoryActivity::class.java).apply {
                        // CLEAR_TOP reuses an existing HistoryActivity in the task by removing any
                        // activities above it.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    val updatePendingIntent = PendingIntent.getActivity(
                        context,
                        REQUEST_CODE_UPDATE_DOWNLOAD_2X1,
                        updateIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(R.id.widget_update_badge, updatePendingIntent)
                } else {
                    views.setViewVisibility(R.id.widget_update_badge, View.GONE)
                }

                // 5. CPU
                val cpuPct = status.cpu.percent.toInt().coerceIn(0, 100)
                // A temperature of 0 or below counts as no reading, and the suffix is dropped. The
                // trim below removes the space left behind. For example, 42.7% at 0°C shows "42%",
                // and at 61.3°C it shows "42% 61°".
                val cpuTemp = if (status.cpu.temperatureC > 0) {
                    "${status.cpu.temperatureC.toInt()}°"
                } else ""
                views.setTextViewText(R.id.widget_cpu_text, "$cpuPct% $cpuTemp".trim())
                // Color comes from the raw values and includes temperature, so a low load can
                // still render red. For example, 20% at 86°C is red.
                views.setTextColor(R.id.widget_cpu_text, MetricThresholds.getCpuColor(status.cpu.percent, status.cpu.temperatureC))
                // The bar max is 100, so the value is clamped first; a reported 104.2% fills the
                // bar and reads "100%".
                views.setProgressBar(R.id.widget_cpu_bar, 100, cpuPct, false)

                // 6. GPU
                if (status.gpu.available) {
                    // Same truncate-and-clamp rule as the CPU, with the GPU's own thresholds
                    // applied to the color.
                    val gpuPct = status.gpu.percent.toInt().coerceIn(0, 100)
                    val gpuTemp = if (status.gpu.temperatureC > 0) {
                        "${status.gpu.temperatureC.toInt()}°"
                    } else ""
                    views.setTextViewText(R.id.widget_gpu_text, "$gpuPct% $gpuTemp".trim())
                    views.setTextColor(R.id.widget_gpu_text, MetricThresholds.getGpuColor(status.gpu.percent, status.gpu.temperatureC))
                    views.setProgressBar(R.id.widget_gpu_bar, 100, gpuPct, false)
                } else {
                    // No text color is set on this path, so only the text and the empty bar
                    // change.
                    views.setTextViewText(R.id.widget_gpu_text, "N/A")
                    views.setProgressBar(R.id.widget_gpu_bar, 100, 0, false)
                }

                // 7. RAM
                val ramPct = status.memory.percent.toInt().coerceIn(0, 100)
                val swapPct = status.swap.percent.toInt().coerceIn(0, 100)
                // A totalBytes of 0 shows "SW Off" whatever the swap percent says.
                val swapText = if (status.swap.totalBytes > 0) "SW $swapPct%" else "SW Off"
                views.setTextViewText(R.id.widget_ram_text, "$ramPct%")
                views.setTextColor(R.id.widget_ram_text, MetricThresholds.getRamColor(status.memory.percent))
                views.setTextViewText(R.id.widget_swap_text, swapText)
                views.setProgressBar(R.id.widget_ram_bar, 100, ramPct, false)

                // 8. Network
                views.setTextViewText(R.id.widget_net_text, "↓${status.network.rxRateFormatted} ↑${status.network.txRateFormatted}")
                
                // The bar is full at 1000·1024·1024/8 = 131,072,000 B/s. Receive and transmit
                // rates are summed, so a combined 13,107,200 B/s gives 10%.
                val maxRate = 1000 * 1024 * 1024 / 8.0 // 1 Gbps baseline
                val currentRate = status.network.rxRateBytesSec + status.network.txRateBytesSec
                // Any nonzero traffic is floored at 1% so the bar never looks idle while data
                // flows. For example, 512,000 B/s computes 0.39 and shows 1. A total of zero or
                // below shows 0.
                val netPct = if (currentRate > 0) {
                    ((currentRate / maxRate) * 100).toInt().coerceIn(1, 100)
                } else {
                    0
                }
                views.setProgressBar(R.id.widget_net_bar, 100, netPct, false)

                // 9. Disk
                val combinedDisk = status.combinedDisk
                // This text and its color follow the combined disk figure.
                // MetricThresholds.getStatusDotDrawable judges the worst single partition instead,
                // so the dot can warn while this text stays green.
                val diskPct = combinedDisk.percent.toInt().coerceIn(0, 100)
                views.setTextViewText(R.id.widget_disk_text, "$diskPct% • ${combinedDisk.formatted}")
                views.setTextColor(R.id.widget_disk_text, MetricThresholds.getDiskColor(combinedDisk.percent))
                // When no formatted free size is given, the fallback uses the truncated diskPct:
                // 67.8% becomes 67, which shows "33% free".
                val freeText = if (combinedDisk.freeFormatted.isNotBlank()) {
                    combinedDisk.freeFormatted
                } else {
                    "${100 - diskPct}% free"
                }
                views.setTextViewText(R.id.widget_disk_free, freeText)
                views.setProgressBar(R.id.widget_disk_bar, 100, diskPct, false)
            } else {
                // The offline state ignores every metric in status and resets all texts and bars
                // to placeholders. Text colors are not touched here.
                views.setImageViewResource(R.id.widget_status_dot, R.drawable.dot_offline)
                views.setTextViewText(R.id.widget_hostname, "Offline")
                views.setTextViewText(R.id.widget_uptime, "")
                views.setTextViewText(R.id.widget_updated_time, updatedTime)
                views.setViewVisibility(R.id.widget_update_badge, View.GONE)

                views.setTextViewText(R.id.widget_cpu_text, "--%")
                views.setProgressBar(R.id.widget_cpu_bar, 100, 0, false)
                views.setTextViewText(R.id.widget_gpu_text, "--%")
                views.setProgressBar(R.id.widget_gpu_bar, 100, 0, false)
                views.setTextViewText(R.id.widget_ram_text, "--%")
                views.setTextViewText(R.id.widget_swap_text, "SW --%")
                views.setProgressBar(R.id.widget_ram_bar, 100, 0, false)
                views.setTextViewText(R.id.widget_net_text, "Offline")
                views.setProgressBar(R.id.widget_net_bar, 100, 0, false)
                views.setTextViewText(R.id.widget_disk_text, "DISK --%")
                views.setTextViewText(R.id.widget_disk_free, "-- free")
                views.setProgressBar(R.id.widget_disk_bar, 100, 0, false)
            }
        }

        /**
         * Shows only the largest whole unit, truncated: 90,000 s gives "• 1d", 7,200 s gives "•
         * 2h", and 3,599 s gives "• 59m". Anything under 60 s gives "• 0m".
         */
        private fun formatCompactUptime(seconds: Long): String {
            val days = seconds / 86400
            val hours = (seconds % 86400) / 3600
            return when {
                days > 0 -> "• ${days}d"
                hours > 0 -> "• ${hours}h"
                else -> "• ${seconds / 60}m"
            }
        }

        fun setupIntents(context: Context, views: RemoteViews) {
            // 1. Refresh button click -> trigger manual refresh
            val refreshIntent = Intent(context, StatusWidget2x1Provider::class.java).apply {
                // The broadcast targets this provider explicitly, so the ACTION_MANUAL_REFRESH
                // branch of onReceive below handles it.
                action = StatusWidgetProvider.ACTION_MANUAL_REFRESH
            }
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_REFRESH_2X1,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPendingIntent)

            // 2. Widget root click -> open HistoryActivity
            val appIntent = Intent(context, HistoryActivity::class.java)
            val appPendingIntent = PendingIntent.getActivity(
                context,
                REQUEST_CODE_APP_2X1,
                appIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The disk container gets its own click below, which sends the extra_scroll_to_storage
            // flag that this root intent lacks.
            views.setOnClickPendingIntent(R.id.widget_root, appPendingIntent)

            // 3. Disk Container Click -> Open HistoryActivity scrolled to Storage Card
            val diskIntent = Intent(context, HistoryActivity::class.java).apply {
                putExtra("extra_scroll_to_storage", true)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val diskPendingIntent = PendingIntent.getActivity(
                context,
                REQUEST_CODE_DISK_2X1,
                diskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_disk_container, diskPendingIntent)
        }
    }

    /**
     * Re-arms both periodic schedulers on every update, then calls goAsync so the broadcast
     * outlives this method. Whoever holds pendingResult must call finish on it.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        StatusWidgetProvider.schedulePeriodicUpdates(context)
        StatusSyncWorker.enqueuePeriodicWork(context)
        val pendingResult = goAsync()
        StatusWidgetProvider.refreshAllWidgets(context, pendingResult)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first, so standard widget broadcasts still reach onUpdate and onEnabled. The
        // three actions below are not among them, so each one starts exactly one async refresh.
        super.onReceive(context, intent)
        when (intent.action) {
            StatusWidgetProvider.ACTION_PERIODIC_ALARM -> {
                val pendingResult = goAsync()
                StatusWidgetProvider.refreshAllWidgets(context, pendingResult)
            }
            StatusWidgetProvider.ACTION_MANUAL_REFRESH -> {
                val pendingResult = goAsync()
                StatusWidgetProvider.refreshAllWidgets(context, pendingResult)
            }
            // After the app is updated, this only redraws. It does not repeat the scheduling done
            // in onUpdate and onEnabled.
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val pendingResult = goAsync()
                StatusWidgetProvider.refreshAllWidgets(context, pendingResult)
            }
        }
    }

    /**
     * Only schedules the periodic work; no refresh is triggered here.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        StatusWidgetProvider.schedulePeriodicUpdates(context)
        StatusSyncWorker.enqueuePeriodicWork(context)
    }
}
