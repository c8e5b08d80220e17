/*
 * Immutable memory reading of total and used bytes, a percent and preformatted display text.
 */
package com.seltevan.statuswidget.data

data class MemoryStatus(
    val totalBytes: Long,
    val usedBytes: Long,
    val percent: Double,
    val formatted: String
)
