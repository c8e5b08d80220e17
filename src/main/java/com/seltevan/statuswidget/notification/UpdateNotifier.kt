package com.seltevan.statuswidget.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.seltevan.statuswidget.BuildConfig
import com.seltevan.statuswidget.R
import com.seltevan.statuswidget.data.AppVersionStatus
import com.seltevan.statuswidget.preferences.WidgetPreferences
import com.seltevan.statuswidget.ui.HistoryActivity

/**
 * Keeps no state; each call reads and writes WidgetPreferences afresh.
 */
object UpdateNotifier {

    const val CHANNEL_ID = "app_updates"
    /**
     * A single fixed ID means a newer update notification replaces the one already shown instead
     * of stacking.
     */
    private const val NOTIFICATION_ID = 2001
    /**
     * With FLAG_UPDATE_CURRENT, a fixed request code reuses one PendingIntent slot across calls.
     */
    private const val REQUEST_CODE_UPDATE = 3001

    /**
     * Create the notification channel (required on Android 8.0+).
     */
    fun createNotificationChannel(context: Context) {
        val name = "App Updates"
        val description = "Notifications when a new app update is available"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            this.description = description
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists only updates its name and description, so
        // repeated calls are harmless.
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Check if an update notification should be shown.
     *
     * @param appVersion The version status from the server
     * @return true if the server version is newer than the current app version
     */
    fun isUpdateAvailable(appVersion: AppVersionStatus?): Boolean {
        if (appVersion == null) return false
        // Applies only the version threshold; unlike checkAndNotifyUpdate it ignores the
        // last-notified record.
        return appVersion.versionCode > BuildConfig.VERSION_CODE
    }

    /**
     * Show a notification for the available app update.
     *
     * - Only notifies once per version (unless the version changes again)
     * - Tapping the notification opens the history page
     *
     * @param context Application context
     * @param appVersion The version status from the server
     */
    fun checkAndNotifyUpdate(context: Context, appVersion: AppVersionStatus?) {
        if (appVersion == null) return

        if (appVersion.versionCode <= BuildConfig.VERSION_CODE) return

        // Check if we already notified for this version
        val prefs = WidgetPreferences(context)
        val lastNotifiedVersion = prefs.lastNotifiedVersionCode
        // Codes at or below the recorded one are skipped, e.g. after notifying for 14, a server
        // reply of 13 or 14 posts nothing.
        if (appVersion.versionCode <= lastNotifiedVersion) return

        // Check notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Returns before the version is recorded, so once permission is granted the same
                // version still notifies.
                return
            }
        }

        // On Android 8.0+ a notification posted to a channel that does not exist is not shown, so
        // the channel is ensured first.
        createNotificationChannel(context)

        // Intent that opens the history page (user can navigate to download)
        val intent = Intent(context, HistoryActivity::class.java).apply {
            // NEW_TASK is required when the context is not an Activity; CLEAR_TOP reuses an
            // existing HistoryActivity rather than stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Android 12+ rejects PendingIntents that declare no mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            REQUEST_CODE_UPDATE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = "Ubuntu Status Widget Update"
        val message = "Version ${appVersion.versionName} is available."
        // Blank release notes fall back to a one-line text.
        val bigText = if (appVersion.releaseNotes.isNotBlank()) {
            "Version ${appVersion.versionName} is available.\n\n${appVersion.releaseNotes}"
        } else {
            "Version ${appVersion.versionName} is available. Tap to download."
        }

        // The action button shares the content intent, so both open the history page.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_refresh)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .addAction(
                android.R.drawable.stat_sys_download,
                "Download Update",
                pendingIntent
            )
            .setAutoCancel(true)

        try {
            val notificationManager = NotificationManagerCompat.from(context)
            // The version is recorded only after notify returns; on SecurityException nothing is
            // stored and the next call tries again.
            notificationManager.notify(NOTIFICATION_ID, builder.build())
            // Record that we notified for this version
            prefs.lastNotifiedVersionCode = appVersion.versionCode
        } catch (e: SecurityException) {
            // Permission denied - skip notification silently
        }
    }
}
