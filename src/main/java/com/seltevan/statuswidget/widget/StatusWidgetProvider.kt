/*
 * Keeps home-screen widgets showing a remote server's status. It fetches that status over the
 * network, fills a RemoteViews layout with CPU, GPU, RAM, swap and network figures, and pushes the
 * layout to every instance of this widget and, through StatusWidget2x1Provider, to the 2x1
 * widgets. Widget updates, a repeating alarm, package replacement and the refresh button all end
 * in refreshAllWidgets, which must finish the PendingResult that the caller obtained from goAsync.
 * The alarm is scheduled on enable and update and cancelled on disable, with the same action and
 * request code so that cancel finds the same PendingIntent. Click handlers are rebound by
 * setupIntents each time a layout is pushed.
 */
package com.seltevan.statuswidget.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import com.seltevan.statuswidget.R
import com.seltevan.statuswidget.data.ServerStatus
import com.seltevan.statuswidget.network.StatusClient
import com.seltevan.statuswidget.notification.UpdateNotifier
import com.seltevan.statuswidget.preferences.WidgetPreferences
import com.seltevan.statuswidget.ui.HistoryActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Widget provider — updates the home screen widget layout.
 * Fetches the server status and updates the UI on widget update,
 * periodic alarm, package replacement and manual refresh.
 */
class StatusWidgetProvider : AppWidgetProvider() {

    /**
     * The appWidgetIds argument is not used, because refreshAllWidgets asks the manager for the
     * current IDs itself. Scheduling again on every update reuses the same PendingIntent, and
     * AlarmManager replaces an alarm registered with an equal PendingIntent, so repeated calls do
     * not stack alarms.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Schedule recurring background alarm for periodic server polling
        schedulePeriodicUpdates(context)
        // Trigger fresh real network status fetch
        val pendingResult = goAsync()
        // goAsync keeps this broadcast alive after onUpdate returns. refreshAllWidgets finishes it
        // both on its early return and in its coroutine's finally block.
        refreshAllWidgets(context, pendingResult)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass routes the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled. Only the custom actions and package replacement are handled in the when
        // below.
        super.onReceive(context, intent)

        // A broadcast without an action is ignored.
        val action = intent.action ?: return

        when (action) {
            ACTION_MANUAL_REFRESH -> {
                // Short "Refreshing status..." feedback Toast
                try {
                    // A failure to show the toast is swallowed so that the refresh still runs.
                    Toast.makeText(context, "Refreshing status...", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // ignore toast errors
                }
                val pendingResult = goAsync()
                refreshAllWidgets(context, pendingResult)
            }
            // The alarm and app-replacement broadcasts take the same path as a manual refresh,
            // only without the toast.
            ACTION_PERIODIC_ALARM,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Run background silent check and update widgets
                val pendingResult = goAsync()
                refreshAllWidgets(context, pendingResult)
            }
        }
    }

    /**
     * Runs when the first instance of this widget is placed.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Schedule the periodic status alarm
        schedulePeriodicUpdates(context)
    }

    /**
     * Runs when the last instance is removed. The 2x1 widgets may still exist, but this alarm is
     * stopped anyway.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Cancel the pending alarm when last widget is removed
        cancelPeriodicUpdates(context)
    }

    companion object {
        const val ACTION_MANUAL_REFRESH =
            "com.seltevan.statuswidget.ACTION_MANUAL_REFRESH"
        const val ACTION_PERIODIC_ALARM =
            "com.seltevan.statuswidget.ACTION_PERIODIC_ALARM"

        /**
         * The request codes are distinct so that the refresh, body-click, alarm and update-badge
         * PendingIntents never overwrite each other. This matters because FLAG_UPDATE_CURRENT
         * would otherwise merge them.
         */
        private const val REQUEST_CODE_REFRESH = 1001
        private const val REQUEST_CODE_APP = 1002
        private const val REQUEST_CODE_ALARM = 1003
        private const val REQUEST_CODE_UPDATE_DOWNLOAD = 1004
        /**
         * 5 × 60 × 1000 = 300,000 ms. This value serves as both the first delay and the repeat
         * interval of the alarm.
         */
        private const val INTERVAL_MILLIS = 300_000L // 5 minutes

        /**
         * Performs an asynchronous coroutine network request to fetch live server status,
         * saves the last update time in local storage, shows an intermediate state via a
         * partial update and then refreshes all active widget instances.
         */
        fun refreshAllWidgets(context: Context, pendingResult: BroadcastReceiver.PendingResult? = null) {
            // Looks up this provider's instance IDs. The 2x1 widgets are updated separately
            // through StatusWidget2x1Provider.
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, StatusWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            // Returns early only when neither widget size has any instance. If only 2x1 widgets
            // exist, the loops below run over an empty array but the fetch still happens for them.
            if (appWidgetIds.isEmpty() && no2x1Widgets(context)) {
                pendingResult?.finish()
                return
            }

            // The server URL is read once, before the coroutine starts, and that value is used for
            // the whole fetch.
            val prefs = WidgetPreferences(context)
            val serverUrl = prefs.serverUrl

            // Update UI to show "Updating..." intermediate state
            for (appWidgetId in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.widget_status)
                views.setTextViewText(R.id.widget_updated_time, "Updating...")
                setupIntents(context, views)
                // A partial update changes only the time text and the click handlers, so the
                // previous metrics stay visible while the fetch runs.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
            }

            // Run coroutine network call fetch
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Network failures that fetchStatus reports arrive as a failed Result and are
                    // handled by onFailure. Anything thrown lands in the catch block below.
                    val result = StatusClient.fetchStatus(serverUrl)
                    // The time is taken after the reply arrives, and that same string is both
                    // saved to preferences and shown on the widgets.
                    val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    val currentTimeStr = sdf.format(Date())
                    prefs.lastUpdatedFormatted = currentTimeStr

                    // The notification and the widget updates run on the main thread.
                    withContext(Dispatchers.Main) {
                        result.onSuccess { status ->
                            // Trigger update notification if an app update is available
                            UpdateNotifier.checkAndNotifyUpdate(context, status.app)

                            // Apply UI refresh to all widget instances
                            for (appWidgetId in appWidgetIds) {
                                val views = RemoteViews(context.packageName, R.layout.widget_status)
                                bindStatusViews(context, views, status, currentTimeStr)
                                appWidgetManager.updateAppWidget(appWidgetId, views)
                            }
                            StatusWidget2x1Provider.updateWidgetsWithStatus(context, status, currentTimeStr)
                        }
                        // On failure an offline status carries the error message. bindStatusViews
                        // shows none of its fields except the time.
                        result.onFailure { error ->
                            val offlineStatus = ServerStatus.offline(
                                error.localizedMessage ?: "Connection error"
                            )
                            for (appWidgetId in appWidgetIds) {
                                val views = RemoteViews(context.packageName, R.layout.widget_status)
                                bindStatusViews(context, views, offlineStatus, currentTimeStr)
                                appWidgetManager.updateAppWidget(appWidgetId, views)
                            }
                            StatusWidget2x1Provider.updateWidgetsWithStatus(context, offlineStatus, currentTimeStr)
                        }
                    }
                } catch (e: Exception) {
                    // This catch also handles exceptions thrown inside the Main block. A fresh
                    // time is formatted because currentTimeStr may never have been set.
                    withContext(Dispatchers.Main) {
                        val offlineStatus = ServerStatus.offline(
                            e.localizedMessage ?: "Update error"
                        )
                        val fallbackTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                        for (appWidgetId in appWidgetIds) {
                            val views = RemoteViews(context.packageName, R.layout.widget_status)
                            bindStatusViews(context, views, offlineStatus, fallbackTime)
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        }
                        StatusWidget2x1Provider.updateWidgetsWithStatus(context, offlineStatus, fallbackTime)
                    }
                } finally {
                    // Finishing in finally releases the broadcast on every outcome, and only after
                    // the Main block has completed.
                    pendingResult?.finish()
                }
            }
        }

        /**
         * Requests a refresh of all widget instances with live server status.
         */
        fun triggerUpdate(context: Context) {
            // An explicit broadcast to this receiver, so it takes the manual-refresh branch of
            // onReceive, including the toast and goAsync.
            val intent = Intent(context, StatusWidgetProvider::class.java).apply {
                action = ACTION_MANUAL_REFRESH
            }
            context.sendBroadcast(intent)
        }

        /**
         * Updates all widget instances with a specific ServerStatus object (e.g. cached).
         */
        fun updateWidgetsWithStatus(context: Context, status: ServerStatus) {
            // Pushes a status it is given, with no network call. The current time is still saved
            // and shown as the last-updated time.
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, StatusWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            // Does nothing when neither widget size has any instance.
            if (appWidgetIds.isEmpty() && no2x1Widgets(context)) return

            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val currentTimeStr = sdf.format(Date())

            val prefs = WidgetPreferences(context)
            prefs.lastUpdatedFormatted = currentTimeStr

            // Trigger system update notification if an app update is reported
            UpdateNotifier.checkAndNotifyUpdate(context, status.app)

            // Full updates replace the whole view set, which is why bindStatusViews rebinds the
            // click intents.
            for (appWidgetId in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.widget_status)
                bindStatusViews(context, views, status, currentTimeStr)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
            StatusWidget2x1Provider.updateWidgetsWithStatus(context, status, currentTimeStr)
        }

        /**
         * True when no 2x1 widget instance exists.
         */
        private fun no2x1Widgets(context: Context) = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, StatusWidget2x1Provider::class.java)).isEmpty()

        /**
         * Bridges a ServerStatus object to RemoteViews layout elements.
         */
        fun bindStatusViews(
            context: Context,
            views: RemoteViews,
            status: ServerStatus,
            updatedTime: String
        ) {
            // Runs first because updateAppWidget replaces the entire layout state. Without it, the
            // refresh button and body click would lose their handlers.
            setupIntents(context, views)

            if (status.isOnline) {
                // Status Dot (Online)
                views.setImageViewResource(R.id.widget_status_dot, R.drawable.dot_online)

                // Hostname & Uptime
                views.setTextViewText(R.id.widget_hostname, status.hostname)
                // The uptime is shown in its largest whole unit; see formatCompactUptime.
                views.setTextViewText(R.id.widget_uptime, formatCompactUptime(status.uptime.seconds))
                views.setTextViewText(R.id.widget_updated_time, updatedTime)

                // Setup update badge details if available
                if (UpdateNotifier.isUpdateAvailable(status.app)) {
                    views.setViewVisibility(R.id.widget_update_badge, View.VISIBLE)

                    // CLEAR_TOP brings an existing HistoryActivity to the front instead of
                    // stacking a new one. NEW_TASK lets it start from outside an activity.
                    val intent = Intent(context, HistoryActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                    // This uses a request code separate from the body click so that the two
                    // PendingIntents to HistoryActivity, whose intents differ in flags, stay
                    // distinct.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        REQUEST_CODE_UPDATE_DOWNLOAD,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    views.setOnClickPendingIntent(R.id.widget_update_badge, pendingIntent)
                } else {
                    views.setViewVisibility(R.id.widget_update_badge, View.GONE)
                }

                // Compact CPU metrics
                val cpuPct = status.cpu.percent.toInt().coerceIn(0, 100)
                // A temperature of 0 or below is shown as "--°C". Otherwise it is truncated, not
                // rounded: 47.8 becomes "47°C".
                val cpuTempStr = if (status.cpu.temperatureC > 0) {
                    "${status.cpu.temperatureC.toInt()}°C"
                } else {
                    "--°C"
                }
                
                views.setTextViewText(R.id.widget_cpu_text, "$cpuPct%")
                views.setTextViewText(R.id.widget_cpu_temp, cpuTempStr)
                // The bar maximum of 100 matches the 0..100 clamp above; for example 123.4 becomes
                // 100 and -2 becomes 0.
                views.setProgressBar(R.id.widget_cpu_bar, 100, cpuPct, false)

                // Compact GPU metrics
                if (status.gpu.available) {
                    // The GPU figures use the same clamp and temperature rule as the CPU. When no
                    // GPU is available, "N/A" and an empty bar are shown.
                    val gpuPct = status.gpu.percent.toInt().coerceIn(0, 100)
                    val gpuTempStr = if (status.gpu.temperatureC > 0) {
                        "${status.gpu.temperatureC.toInt()}°C"
                    } else {
                        "--°C"
                    }
                    views.setTextViewText(R.id.widget_gpu_text, "$gpuPct%")
                    views.setTextViewText(R.id.widget_gpu_temp, gpuTempStr)
                    views.setProgressBar(R.id.widget_gpu_bar, 100, gpuPct, false)
                } else {
                    views.setTextViewText(R.id.widget_gpu_text, "N/A")
                    views.setTextViewText(R.id.widget_gpu_temp, "--°C")
                    views.setProgressBar(R.id.widget_gpu_bar, 100, 0, false)
                }

                // Compact RAM and Swap metrics
                val ramPct = status.memory.percent.toInt().coerceIn(0, 100)
                // Divides by 2^30 and forces a dot decimal through Locale.US. For example,
                // 3,221,225,472 bytes becomes "3.0G".
                val usedGb = String.format(Locale.US, "%.1fG", status.memory.usedBytes / (1024.0 * 1024.0 * 1024.0))
                val swapPct = status.swap.percent.toInt().coerceIn(0, 100)
                val swapUsedStr = status.swap.usedFormatted
                // A total swap of 0 bytes means no swap is configured, so the label reads "SW Off"
                // instead of a percentage.
                val swapLabel = if (status.swap.totalBytes > 0) "SW $swapPct%" else "SW Off"

                views.setTextViewText(R.id.widget_ram_text, "$ramPct%")
                views.setTextViewText(R.id.widget_ram_detail, usedGb)
                views.setTextViewText(R.id.widget_swap_text, swapLabel)
                views.setProgressBar(R.id.widget_ram_bar, 100, ramPct, false)

                // Compact Network metrics
                views.setTextViewText(R.id.widget_net_text, "↓ ${status.network.rxRateFormatted}   ⬆ ${status.network.txRateFormatted}")
                
                // Dynamic Net Progress scaling (125 MiB/s scale max)
                val maxNetBytesSec = 125.0 * 1024.0 * 1024.0
                // The bar scales the combined receive and send rate against 125 MiB/s, which is
                // 131,072,000 bytes per second.
                val rxBytesSec = status.network.rxRateBytesSec
                val txBytesSec = status.network.txRateBytesSec
                val totalNetBytesSec = rxBytesSec + txBytesSec
                // For example, 12.5 MiB/s total gives 10. The lower bound of 1 keeps any traffic
                // visible: 100 KiB/s computes to about 0.08, truncates to 0 and is raised to 1.
                // Only exactly zero traffic shows an empty bar.
                val netPct = if (totalNetBytesSec > 0) {
                    ((totalNetBytesSec / maxNetBytesSec) * 100.0).toInt().coerceIn(1, 100)
                } else {
                    0
                }
                views.setProgressBar(R.id.widget_net_bar, 100, netPct, false)

            } else {
                // Status Dot (Offline)
                views.setImageViewResource(R.id.widget_status_dot, R.drawable.dot_offline)

                // Hostname Offline, uptime blank
                views.setTextViewText(R.id.widget_hostname, "Offline")
                // When offline the hostname is replaced by "Offline" and the uptime is blanked.
                // The last-updated time is still shown.
                views.setTextViewText(R.id.widget_uptime, "")
                views.setTextViewText(R.id.widget_updated_time, updatedTime)

                // Hide update badge on offline fallback
                views.setViewVisibility(R.id.widget_update_badge, View.GONE)

                // Inactive placeholder stats metrics
                views.setTextViewText(R.id.widget_cpu_text, "--%")
                views.setTextViewText(R.id.widget_cpu_temp, "--°C")
                views.setProgressBar(R.id.widget_cpu_bar, 100, 0, false)
                
                views.setTextViewText(R.id.widget_gpu_text, "--%")
                views.setTextViewText(R.id.widget_gpu_temp, "--°C")
                views.setProgressBar(R.id.widget_gpu_bar, 100, 0, false)
                
                views.setTextViewText(R.id.widget_ram_text, "--%")
                views.setTextViewText(R.id.widget_ram_detail, "--")
                views.setTextViewText(R.id.widget_swap_text, "SW --%")
                views.setProgressBar(R.id.widget_ram_bar, 100, 0, false)
                
                views.setTextViewText(R.id.widget_net_text, "Offline")
                views.setProgressBar(R.id.widget_net_bar, 100, 0, false)
            }
        }

        /**
         * Picks the largest whole unit. For example, 90,061 s gives "• 1d", 7,200 s gives "• 2h",
         * and 59 s gives "• 0m", since minutes are truncated.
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

        /**
         * Binds the refresh button to a broadcast back into onReceive and the widget body to
         * HistoryActivity. Both the partial and full update paths call it.
         */
        private fun setupIntents(context: Context, views: RemoteViews) {
            // Refresh button
            val refreshIntent = Intent(context, StatusWidgetProvider::class.java).apply {
                action = ACTION_MANUAL_REFRESH
            }
            val refreshPending = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_REFRESH,
                refreshIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The refresh button broadcasts ACTION_MANUAL_REFRESH, which shows the toast and then
            // refreshes.
            views.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPending)

            // Open app on widget body click
            val appIntent = Intent(context, HistoryActivity::class.java)
            val appPending = PendingIntent.getActivity(
                context,
                REQUEST_CODE_APP,
                appIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Clicking the widget body opens HistoryActivity.
            views.setOnClickPendingIntent(R.id.widget_root, appPending)
        }

        fun schedulePeriodicUpdates(context: Context) {
            // Returns silently if the alarm service is unavailable.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, StatusWidgetProvider::class.java).apply {
                action = ACTION_PERIODIC_ALARM
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_ALARM,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // ELAPSED_REALTIME counts time since boot and does not wake the device. The first fire
            // is about 5 minutes from now, and later fires may be batched by the system.
            val elapsedNow = SystemClock.elapsedRealtime()
            val triggerAt = elapsedNow + INTERVAL_MILLIS
            
            // Inexact repeating alarm that does not wake the device
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                triggerAt,
                INTERVAL_MILLIS,
                pendingIntent
            )
        }

        fun cancelPeriodicUpdates(context: Context) {
            // Returns silently if the alarm service is unavailable.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, StatusWidgetProvider::class.java).apply {
                action = ACTION_PERIODIC_ALARM
            }
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. A match needs the
            // same component, action and request code that schedulePeriodicUpdates used.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_ALARM,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
            )
            // A null result means nothing was scheduled, so there is nothing to cancel.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
            }
        }
    }
}
