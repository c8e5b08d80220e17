/*
 * Immutable GPU reading with an availability flag next to the name, usage, temperature and memory
 * fields.
 */
package com.seltevan.statuswidget.data

data class GpuStatus(
    val available: Boolean,
    val name: String,
    val percent: Double,
    val temperatureC: Double,
    val memoryPercent: Double,
    val memoryFormatted: String
)
