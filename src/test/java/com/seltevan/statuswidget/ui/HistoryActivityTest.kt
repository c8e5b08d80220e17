package com.seltevan.statuswidget.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.seltevan.statuswidget.R
import com.seltevan.statuswidget.TestServer
import com.seltevan.statuswidget.data.ServerHistory
import com.seltevan.statuswidget.databinding.ActivityHistoryBinding
import com.seltevan.statuswidget.databinding.ActivityMainBinding
import com.seltevan.statuswidget.launchFromLauncher
import com.seltevan.statuswidget.saveServerUrl
import com.seltevan.statuswidget.statusJson
import com.seltevan.statuswidget.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

val HISTORY_JSON = """
{"status":"online","hostname":"web-01","ranges":{
 "1h":{"cpu":[[1000,10.0],[1060,42.5]],"cpu_temp":[[1000,50],[1060,55.5]],"gpu":[],"ram":[[1000,30],[1060,37.5]],
  "swap":[[1060,25]],"rx_mbps":[[1000,1],[1060,12.3]],"tx_mbps":[[1000,2],[1060,4.1]]},
 "6h":{"cpu":[[0,5.0],[1060,77.0],[5]]},
 "24h":"not an object"}}
"""

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private val server = TestServer()

    @After
    fun tearDown() = server.close()

    /** Opens the history screen as the settings screen's View-history button does. */
    private fun openFromSettings(): Pair<HistoryActivity, ActivityHistoryBinding> {
        saveServerUrl("${server.base}/status.json")
        val main = launchFromLauncher()
        ActivityMainBinding.bind((main.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0))
            .btnViewHistory.performClick()
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        return activity to ActivityHistoryBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    private fun ActivityHistoryBinding.labels() =
        listOf(textCpuVal, textCpuTempVal, textGpuVal, textRamVal, textSwapVal, textNetRxVal).map { it.text.toString() }

    @Test
    fun loadsHistoryAndFillsTheCharts() {
        server.route("/status.json", body = statusJson())
        server.route("/history.json", body = HISTORY_JSON)
        val (_, binding) = openFromSettings()
        waitUntil("history loaded") { binding.textHistorySubtitle.text.contains("Updated at") }
        assertTrue(binding.textHistorySubtitle.text.matches(Regex("web-01 • Updated at \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(listOf("42.5%", "55.5°C", "--", "37.5%", "25.0%", "Rx 12.3 Mbps · Tx 4.1 Mbps"), binding.labels())
    }

    @Test
    fun failedLoadShowsOfflineAndToast() {
        val (_, binding) = openFromSettings()
        waitUntil("error shown") { binding.textHistorySubtitle.text.startsWith("Offline / Error: HTTP 404") }
        assertEquals("Failed to load history: HTTP 404: not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rangeChipsSelectAndRedraw() {
        server.route("/history.json", body = HISTORY_JSON)
        val (activity, binding) = openFromSettings()
        waitUntil("history loaded") { binding.textCpuVal.text == "42.5%" }
        val selected = ContextCompat.getColor(activity, R.color.button_text_on_accent)
        val chips = listOf(binding.btnRange1h, binding.btnRange6h, binding.btnRange24h, binding.btnRange7d)

        binding.btnRange6h.performClick()
        assertEquals(listOf(false, true, false, false), chips.map { it.currentTextColor == selected })
        assertEquals(R.drawable.bg_metric_pill_selected, shadowOf(binding.btnRange6h.background).createdFromResId)
        assertEquals(R.drawable.bg_metric_pill, shadowOf(binding.btnRange1h.background).createdFromResId)
        assertEquals(listOf("77.0%", "--", "--", "--", "--", "--"), binding.labels())

        binding.btnRange7d.performClick()
        assertEquals(listOf(false, false, false, true), chips.map { it.currentTextColor == selected })
        assertEquals("77.0%", binding.textCpuVal.text.toString())
    }

    @Test
    fun scrubbingFillsTheValueLabel() {
        server.route("/history.json", body = HISTORY_JSON)
        val (_, binding) = openFromSettings()
        waitUntil("history loaded") { binding.textNetRxVal.text.startsWith("Rx") }
        fun touch(chart: View, action: Int, x: Float) {
            val now = SystemClock.uptimeMillis()
            chart.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
        }
        touch(binding.chartCpu, MotionEvent.ACTION_DOWN, 0f)
        assertEquals("10.0%", binding.textCpuVal.text.toString())
        touch(binding.chartCpu, MotionEvent.ACTION_UP, 0f)
        assertEquals("42.5%", binding.textCpuVal.text.toString())
        touch(binding.chartNetRx, MotionEvent.ACTION_MOVE, 1f)
        assertEquals("Rx 1.0 Mbps · Tx 2.0 Mbps", binding.textNetRxVal.text.toString())
    }

    @Test
    fun refreshReloadsAndSettingsOpensMain() {
        server.route("/history.json", body = HISTORY_JSON)
        val (activity, binding) = openFromSettings()
        waitUntil("history loaded") { binding.textCpuVal.text == "42.5%" }
        server.route("/history.json", body = HISTORY_JSON.replace("42.5", "99.0"))
        binding.btnRefreshHistory.performClick()
        assertEquals("Refreshing history...", ShadowToast.getTextOfLatestToast())
        waitUntil("reloaded") { binding.textCpuVal.text == "99.0%" }

        binding.btnOpenSettings.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun historyParsingSkipsShortPairsAndKeepsOddRanges() {
        val history = ServerHistory.fromJson(HISTORY_JSON)
        assertEquals(setOf("1h", "6h", "24h"), history.ranges.keys)
        assertEquals(listOf(0L, 1060L), history.ranges["6h"]!!.cpu.map { it.timestamp })
        assertTrue(history.ranges["6h"]!!.ram.isEmpty())
        assertTrue(history.ranges["24h"]!!.cpu.isEmpty())
        val bare = ServerHistory.fromJson("{}")
        assertEquals("Ubuntu Server", bare.hostname)
        assertTrue(bare.ranges.isEmpty())
    }
}
