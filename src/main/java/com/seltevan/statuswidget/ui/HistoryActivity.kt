/*
 * Shows a server's stored metric history as charts for a chosen time range, plus a banner that
 * offers an app update download. onCreate creates the binding and preferences before it wires
 * listeners and starts the first load, because both of those use them. loadHistory reads the
 * stored server URL, fetches status and then history in a coroutine, caches the history in
 * currentHistory and redraws. The range buttons only change selectedRange and redraw from that
 * cache, with no network call. The update banner's button passes a resolved APK URL to
 * startHistoryInAppUpdate, which updates the progress views while AppUpdater downloads and then
 * asks to install.
 */
package com.seltevan.statuswidget.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.seltevan.statuswidget.R
import com.seltevan.statuswidget.data.ServerHistory
import com.seltevan.statuswidget.databinding.ActivityHistoryBinding
import com.seltevan.statuswidget.network.StatusClient
import com.seltevan.statuswidget.notification.UpdateNotifier
import com.seltevan.statuswidget.preferences.WidgetPreferences
import com.seltevan.statuswidget.updater.AppUpdater
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class HistoryActivity : AppCompatActivity() {
    private lateinit var binding: ActivityHistoryBinding
    private lateinit var prefs: WidgetPreferences
    /**
     * Used as the key into history.ranges, so it must match the server's range keys; if no entry
     * matches, renderCurrentRange draws nothing.
     */
    private var selectedRange: String = "1h"
    /**
     * Stays null until the first successful fetch, and renderCurrentRange returns early while it
     * is null. A later failed fetch keeps the previous value, so the charts stay on screen.
     */
    private var currentHistory: ServerHistory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = WidgetPreferences(this)

        setupListeners()
        loadHistory()
    }

    private fun setupListeners() {
        // Fetches both status and history again. The toast appears at once because loadHistory
        // returns before its coroutine finishes.
        binding.btnRefreshHistory.setOnClickListener {
            loadHistory()
            Toast.makeText(this, "Refreshing history...", Toast.LENGTH_SHORT).show()
        }

        binding.btnOpenSettings.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }

        // Range Chips
        binding.btnRange1h.setOnClickListener { selectRange("1h") }
        binding.btnRange6h.setOnClickListener { selectRange("6h") }
        binding.btnRange24h.setOnClickListener { selectRange("24h") }
        binding.btnRange7d.setOnClickListener { selectRange("7d") }
    }

    /**
     * Stores the key, styles the chip whose id matches it as selected and all others as plain,
     * then redraws from the cached history. Before any history has loaded, the redraw does
     * nothing.
     */
    private fun selectRange(rangeKey: String) {
        selectedRange = rangeKey

        // Update chip visuals
        val rangeButtons = listOf(
            binding.btnRange1h,
            binding.btnRange6h,
            binding.btnRange24h,
            binding.btnRange7d
        )

        rangeButtons.forEach { btn ->
            val isCurrent = when (btn.id) {
                R.id.btn_range_1h -> rangeKey == "1h"
                R.id.btn_range_6h -> rangeKey == "6h"
                R.id.btn_range_24h -> rangeKey == "24h"
                R.id.btn_range_7d -> rangeKey == "7d"
                else -> false
            }

            if (isCurrent) {
                btn.setBackgroundResource(R.drawable.bg_metric_pill_selected)
                btn.setTextColor(ContextCompat.getColor(this, R.color.button_text_on_accent))
            } else {
                btn.setBackgroundResource(R.drawable.bg_metric_pill)
                btn.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            }
        }

        // Draw the selected range immediately
        renderCurrentRange()
    }

    private fun loadHistory() {
        val serverUrl = prefs.serverUrl
        binding.textHistorySubtitle.text = "Loading metrics from server..."
        
        // The coroutine is tied to the activity lifecycle, so it is cancelled when the activity is
        // destroyed. The status check runs first and finishes before the history request starts.
        // If the status check fails, the banner is left as it was.
        lifecycleScope.launch {
            // Also do a quick check status to get update notification
            val statusResult = StatusClient.fetchStatus(serverUrl)
            if (statusResult.isSuccess) {
                val status = statusResult.getOrThrow()
                if (UpdateNotifier.isUpdateAvailable(status.app)) {
                    binding.cardHistoryUpdate.visibility = View.VISIBLE
                    binding.textHistoryUpdateVersion.text = "v${status.app?.versionName}"
                    // The listener is replaced on each load, so the button always uses the APK URL
                    // from the latest status.
                    binding.btnHistoryDownloadUpdate.setOnClickListener {
                        startHistoryInAppUpdate(AppUpdater.resolveApkUrl(status.app))
                    }
                } else {
                    binding.cardHistoryUpdate.visibility = View.GONE
                }
            }

            val result = StatusClient.fetchHistory(serverUrl)
            
            result.onSuccess { history ->
                currentHistory = history
                // The subtitle shows local device time, for example "host • Updated at 14:05:09".
                val timeStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                binding.textHistorySubtitle.text = "${history.hostname} • Updated at $timeStr"
                
                // Draws whatever range is selected at the moment the result arrives.
                renderCurrentRange()
            }

            // The cached history and the charts are not cleared here, so older data stays visible
            // under the error text.
            result.onFailure { error ->
                binding.textHistorySubtitle.text = "Offline / Error: ${error.localizedMessage}"
                Toast.makeText(this@HistoryActivity, "Failed to load history: ${error.localizedMessage}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startHistoryInAppUpdate(apkUrl: String) {
        // The button stays disabled until the download succeeds or fails, which prevents a second
        // download from starting at the same time.
        binding.btnHistoryDownloadUpdate.isEnabled = false
        binding.progressHistoryUpdate.visibility = View.VISIBLE
        binding.progressHistoryUpdate.isIndeterminate = false
        binding.progressHistoryUpdate.progress = 0
        binding.textHistoryUpdateStatus.visibility = View.VISIBLE
        binding.textHistoryUpdateStatus.text = "Starting download..."

        lifecycleScope.launch {
            // The callback gets a percent and MB counts. With Locale.US, the values 42, 12.34 and
            // 29.5 produce "Downloading: 42% (12.3 / 29.5 MB)" with a dot as the decimal mark.
            AppUpdater.downloadApk(this@HistoryActivity, apkUrl, { percent, downloadedMb, totalMb ->
                binding.progressHistoryUpdate.progress = percent
                binding.textHistoryUpdateStatus.text = String.format(
                    Locale.US,
                    "Downloading: %d%% (%.1f / %.1f MB)",
                    percent,
                    downloadedMb,
                    totalMb
                )
            }).onSuccess { apkFile ->
                binding.progressHistoryUpdate.progress = 100
                binding.textHistoryUpdateStatus.text = "Download complete. Opening installer..."
                // The button is enabled again so the user can download and open the installer once
                // more.
                binding.btnHistoryDownloadUpdate.isEnabled = true
                AppUpdater.promptInstall(this@HistoryActivity, apkFile)
            }.onFailure { error ->
                binding.btnHistoryDownloadUpdate.isEnabled = true
                // The progress bar is hidden but the error text stays, and the button is enabled
                // again so the user can retry.
                binding.progressHistoryUpdate.visibility = View.GONE
                binding.textHistoryUpdateStatus.text = "Download failed: ${error.localizedMessage}"
                Toast.makeText(this@HistoryActivity, "Download failed: ${error.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Returns without drawing when there is no history or no entry for selectedRange. Otherwise it
     * passes each chart its series, color, unit and flag, and the percent charts also get 100f.
     * Each chart's scrub listener writes the value string into its own text view, and every call
     * sets these listeners again.
     */
    private fun renderCurrentRange() {
        val history = currentHistory ?: return
        val rangeData = history.ranges[selectedRange] ?: return

        // Colors
        val colorBlue = ContextCompat.getColor(this, R.color.accent_blue)
        val colorAmber = ContextCompat.getColor(this, R.color.accent_amber)
        val colorGreen = ContextCompat.getColor(this, R.color.accent_green)
        val colorPurple = ContextCompat.getColor(this, R.color.accent_purple)

        // 1. CPU Usage Chart
        binding.chartCpu.setData(rangeData.cpu, colorBlue, "%", false, 100f)
        binding.chartCpu.setOnScrubListener { _, valStr ->
            binding.textCpuVal.text = valStr
        }

        // 2. CPU Temp Chart
        binding.chartCpuTemp.setData(rangeData.cpuTemp, colorAmber, "°C", true)
        binding.chartCpuTemp.setOnScrubListener { _, valStr ->
            binding.textCpuTempVal.text = valStr
        }

        // 3. GPU Usage Chart
        binding.chartGpu.setData(rangeData.gpu, colorGreen, "%", false, 100f)
        binding.chartGpu.setOnScrubListener { _, valStr ->
            binding.textGpuVal.text = valStr
        }

        // 4. RAM Usage Chart
        binding.chartRam.setData(rangeData.ram, colorPurple, "%", false, 100f)
        binding.chartRam.setOnScrubListener { _, valStr ->
            binding.textRamVal.text = valStr
        }

        // 5. Swap Usage Chart
        binding.chartSwap.setData(rangeData.swap, colorPurple, "%", false, 100f)
        binding.chartSwap.setOnScrubListener { _, valStr ->
            binding.textSwapVal.text = valStr
        }

        // 6. Network Speeds (Multi Chart)
        val netSeries = listOf(
            SeriesData("Rx", rangeData.rxMbps, colorAmber, "Mbps"),
            SeriesData("Tx", rangeData.txMbps, colorBlue, "Mbps")
        )
        // Rx (amber) and Tx (blue) share one chart, and its single text view shows the combined
        // scrub string.
        binding.chartNetRx.setMultiSeries(netSeries, "Mbps", true)
        binding.chartNetRx.setOnMultiScrubListener { _, _, valStr ->
            binding.textNetRxVal.text = valStr
        }
    }
}
