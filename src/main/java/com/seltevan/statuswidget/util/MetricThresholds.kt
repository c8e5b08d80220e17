package com.seltevan.statuswidget.util

import android.graphics.Color
import com.seltevan.statuswidget.R
import com.seltevan.statuswidget.data.ServerStatus

/**
 * Single source of truth for health-state color thresholds.
 *
 * All color constants and risk-level logic live here so that consumers
 * cannot drift out of sync.
 */
object MetricThresholds {

    // ── Standard theme colors ────────────────────────────────────────────
    const val COLOR_NORMAL_BLUE  = "#0284C7"
    const val COLOR_NORMAL_GREEN = "#059669"
    const val COLOR_NORMAL_PURPLE = "#7C3AED"
    const val COLOR_WARNING_AMBER = "#D97706"
    const val COLOR_CRITICAL_RED  = "#DC2626"

    // ── Adaptive color helpers ────────────────────────────────────────────

    /**
     * Returns an adaptive CPU text color based on utilization percent and temperature.
     */
    fun getCpuColor(percent: Double, tempC: Double): Int = when {
        // Branches are checked top-down, so critical wins whenever both bands match. Either load
        // or heat alone is enough: 40% at 88°C is red, and 95% at 50°C is red too.
        percent >= 90.0 || tempC >= 85.0 -> Color.parseColor(COLOR_CRITICAL_RED)
        percent >= 75.0 || tempC >= 75.0 -> Color.parseColor(COLOR_WARNING_AMBER)
        else -> Color.parseColor(COLOR_NORMAL_BLUE)
    }

    /**
     * Returns an adaptive GPU text color based on utilization percent and temperature.
     */
    fun getGpuColor(percent: Double, tempC: Double): Int = when {
        // The GPU load bands (92/80) are higher than the CPU's (90/75), but the temperature bands
        // are the same.
        percent >= 92.0 || tempC >= 85.0 -> Color.parseColor(COLOR_CRITICAL_RED)
        percent >= 80.0 || tempC >= 75.0 -> Color.parseColor(COLOR_WARNING_AMBER)
        else -> Color.parseColor(COLOR_NORMAL_GREEN)
    }

    /**
     * Returns an adaptive RAM text color based on percentage.
     */
    fun getRamColor(percent: Double): Int = when {
        percent >= 90.0 -> Color.parseColor(COLOR_CRITICAL_RED)
        percent >= 80.0 -> Color.parseColor(COLOR_WARNING_AMBER)
        else            -> Color.parseColor(COLOR_NORMAL_PURPLE)
    }

    /**
     * Returns an adaptive disk text color based on aggregate disk percent.
     */
    fun getDiskColor(percent: Double): Int = when {
        percent >= 92.0 -> Color.parseColor(COLOR_CRITICAL_RED)
        percent >= 85.0 -> Color.parseColor(COLOR_WARNING_AMBER)
        else             -> Color.parseColor(COLOR_NORMAL_GREEN)
    }

    /**
     * Returns the adaptive status dot drawable for the overall server state.
     */
    fun getStatusDotDrawable(status: ServerStatus): Int {
        // Offline returns before any metric is read, so stale numbers from a dead host never
        // colour the dot.
        if (!status.isOnline) return R.drawable.dot_offline

        // Derive worst-disk percent across all partitions, falling back to the primary disk
        val worstDisk = status.disks.maxOfOrNull { it.percent } ?: status.disk.percent

        // Critical conditions
        val isCritical = status.cpu.percent  >= 92.0
                      || status.cpu.temperatureC >= 85.0
                      || status.gpu.percent  >= 92.0
                      || status.gpu.temperatureC >= 85.0
                      || status.memory.percent >= 92.0
                      || worstDisk             >= 95.0

        // These dot bands differ from the text-colour bands. For example, CPU at 90% gives red
        // text but only a warning dot, and the dot uses the worst partition rather than the
        // combined disk.
        if (isCritical) return R.drawable.dot_critical

        // Warning conditions
        val isWarning = status.cpu.percent      >= 80.0
                     || status.cpu.temperatureC >= 75.0
                     || status.gpu.percent      >= 80.0
                     || status.gpu.temperatureC >= 75.0
                     || status.memory.percent   >= 85.0
                     || worstDisk               >= 88.0

        if (isWarning) return R.drawable.dot_warning

        return R.drawable.dot_online
    }
}
