/*
 * Lets the user pick the status server, check the connection, refresh home-screen widgets and
 * install app updates. onCreate builds the view binding and preferences, sets up the notification
 * channel, wires the buttons, and then tests the stored URL. testConnection fetches the status in
 * lifecycleScope, shows it as a text report, shows or hides the update card and passes the status
 * to the widget provider. The update card's button calls startInAppUpdate, which downloads the APK
 * with a progress readout and then opens the installer. binding and prefs must be set in onCreate
 * before any listener or test method uses them.
 */
package com.seltevan.statuswidget.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.seltevan.statuswidget.BuildConfig
import com.seltevan.statuswidget.databinding.ActivityMainBinding
import com.seltevan.statuswidget.network.StatusClient
import com.seltevan.statuswidget.notification.UpdateNotifier
import com.seltevan.statuswidget.preferences.WidgetPreferences
import com.seltevan.statuswidget.updater.AppUpdater
import com.seltevan.statuswidget.widget.StatusWidgetProvider
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: WidgetPreferences

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. The channel is created only when permission is granted; on denial
     * nothing more happens here.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            UpdateNotifier.createNotificationChannel(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come before the serverUrl read below, since a lateinit read before assignment
        // throws.
        prefs = WidgetPreferences(this)

        // Load current server URL
        binding.editServerUrl.setText(prefs.serverUrl)

        // Display App Version
        binding.textAppVersion.text = "v${BuildConfig.VERSION_NAME}"

        // Request Notification Permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The channel is created here and in the other two branches directly, or after the
            // permission grant, so only a denial skips it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                UpdateNotifier.createNotificationChannel(this)
            }
        } else {
            UpdateNotifier.createNotificationChannel(this)
        }

        // Save Server URL
        binding.btnSaveSettings.setOnClickListener {
            val newUrl = binding.editServerUrl.text.toString().trim()
            // Any non-empty trimmed text is accepted, with no URL format check. The URL is saved
            // before the test runs, so it is kept even if the test fails.
            if (newUrl.isNotEmpty()) {
                prefs.serverUrl = newUrl
                Toast.makeText(this, "Server URL saved", Toast.LENGTH_SHORT).show()
                testConnection(newUrl)
            } else {
                Toast.makeText(this, "Please enter a valid URL", Toast.LENGTH_SHORT).show()
            }
        }

        // Test Connection
        binding.btnTestConnection.setOnClickListener {
            val url = binding.editServerUrl.text.toString().trim()
            // Unlike save, this tests the text without storing it, and it runs even on empty
            // input.
            testConnection(url)
        }

        // Trigger Manual Widget Update Broadcast
        binding.btnUpdateWidget.setOnClickListener {
            // An explicit intent to the provider, with an action that lets the provider tell a
            // manual refresh apart.
            val intent = Intent(this, StatusWidgetProvider::class.java).apply {
                action = StatusWidgetProvider.ACTION_MANUAL_REFRESH
            }
            sendBroadcast(intent)
            Toast.makeText(this, "Widget update triggered", Toast.LENGTH_SHORT).show()
        }

        // Open history view
        binding.btnViewHistory.setOnClickListener {
            val intent = Intent(this, HistoryActivity::class.java)
            startActivity(intent)
        }

        // Run initial test
        testConnection(prefs.serverUrl)
    }

    /**
     * Each call starts its own coroutine and earlier ones are not cancelled, so with overlapping
     * calls the last to finish sets the text. The work is cancelled when the activity's lifecycle
     * is destroyed.
     */
    private fun testConnection(url: String) {
        binding.textLiveStatus.text = "Connecting to $url..."
        lifecycleScope.launch {
            val result = StatusClient.fetchStatus(url)
            result.onSuccess { status ->
                val report = buildString {
                    append("✅ Connected to ${status.hostname}\n\n")
                    append("• CPU:       ${status.cpu.percent}% (${status.cpu.cores} cores, ${status.cpu.temperatureC}°C)\n")
                    if (status.gpu.available) {
                        append("• GPU:       ${status.gpu.name}\n")
                        append("             ${status.gpu.percent}% | ${status.gpu.temperatureC}°C | ${status.gpu.memoryFormatted}\n")
                    }
                    append("• Memory:    ${status.memory.percent}% (${status.memory.formatted})\n")
                    // With no swap total the line reads Disabled. Otherwise a blank formatted
                    // string falls back to used / total, for example 512 MB / 2 GB.
                    if (status.swap.totalBytes > 0) {
                        val swapStr = if (status.swap.formatted.isNotBlank()) status.swap.formatted else "${status.swap.usedFormatted} / ${status.swap.totalFormatted}"
                        append("• Swap:      ${status.swap.percent}% ($swapStr)\n")
                    } else {
                        append("• Swap:      Disabled (0 B)\n")
                    }
                    append("• Network:   ⬇ ${status.network.rxRateFormatted} | ⬆ ${status.network.txRateFormatted}\n")
                    append("• Uptime:    ${status.uptime.formatted}\n")
                }
                binding.textLiveStatus.text = report

                // Handle check of available update
                val appInfo = status.app
                if (UpdateNotifier.isUpdateAvailable(appInfo)) {
                    binding.cardUpdateAvailable.visibility = View.VISIBLE
                    binding.textUpdateTitle.text = "New Update Available"
                    binding.textUpdateVersionTag.text = "v${appInfo?.versionName}"
                    // appInfo is nullable. isNullOrBlank is true for null, so missing notes or
                    // missing app info both show the default sentence.
                    binding.textUpdateNotes.text = if (!appInfo?.releaseNotes.isNullOrBlank()) {
                        appInfo?.releaseNotes
                    } else {
                        "A new version is available for download."
                    }

                    // Set up click listener for downloading & installing
                    binding.btnDownloadUpdate.setOnClickListener {
                        startInAppUpdate(AppUpdater.resolveApkUrl(appInfo))
                    }

                    // Notify about the update
                    UpdateNotifier.checkAndNotifyUpdate(this@MainActivity, appInfo)
                } else {
                    binding.cardUpdateAvailable.visibility = View.GONE
                }

                // Update active widgets
                StatusWidgetProvider.updateWidgetsWithStatus(this@MainActivity, status)
            }
            result.onFailure { error ->
                binding.cardUpdateAvailable.visibility = View.GONE
                binding.textLiveStatus.text = "❌ Error connecting:\n${error.localizedMessage}\n\nVerify server URL (e.g. https://widget-host.example/status.json or http://10.0.0.1/status.json)."
            }
        }
    }

    private fun startInAppUpdate(apkUrl: String) {
        // Disabled to stop a second download while one is running. Both outcomes below enable it
        // again.
        binding.btnDownloadUpdate.isEnabled = false
        binding.progressUpdateDownload.visibility = View.VISIBLE
        binding.progressUpdateDownload.isIndeterminate = false
        binding.progressUpdateDownload.progress = 0
        binding.textUpdateDownloadStatus.visibility = View.VISIBLE
        binding.textUpdateDownloadStatus.text = "Starting download..."

        lifecycleScope.launch {
            val result = AppUpdater.downloadApk(this@MainActivity, apkUrl) { progress, downloadedMB, totalMB ->
                binding.progressUpdateDownload.progress = progress
                // Locale.US keeps a dot as the decimal mark. For example, 42, 3.14 and 7.8 give
                // "Downloading: 42% (3.1 / 7.8 MB)".
                binding.textUpdateDownloadStatus.text = String.format(Locale.US, "Downloading: %d%% (%.1f / %.1f MB)", progress, downloadedMB, totalMB)
            }

            result.onSuccess { apkFile ->
                binding.progressUpdateDownload.progress = 100
                binding.textUpdateDownloadStatus.text = "Download complete. Opening installer..."
                // Enabled again so the user can retry if the installer is dismissed.
                binding.btnDownloadUpdate.isEnabled = true
                AppUpdater.promptInstall(this@MainActivity, apkFile)
            }

            result.onFailure { error ->
                binding.btnDownloadUpdate.isEnabled = true
                // The bar is hidden, but the status text stays visible to show the error message.
                binding.progressUpdateDownload.visibility = View.GONE
                binding.textUpdateDownloadStatus.text = "Download failed: ${error.localizedMessage}"
                Toast.makeText(this@MainActivity, "Download failed: ${error.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
