/*
 * Holds swap usage in bytes and derives short size labels, switching units at one gibibyte and one
 * mebibyte.
 */
package com.seltevan.statuswidget.data

import java.util.Locale

data class SwapStatus(
    val totalBytes: Long,
    val usedBytes: Long,
    val percent: Double,
    val formatted: String = ""
) {
    val totalFormatted: String
        get() = if (totalBytes >= 1_073_741_824) {
            String.format(Locale.US, "%.1fG", totalBytes / 1_073_741_824.0)
        } else {
            String.format(Locale.US, "%.0fM", totalBytes / 1_048_576.0)
        }

    val usedFormatted: String
        get() = when {
            usedBytes >= 1_073_741_824 -> String.format(Locale.US, "%.1fG", usedBytes / 1_073_741_824.0)
            usedBytes >= 1_048_576 -> String.format(Locale.US, "%.0fM", usedBytes / 1_048_576.0)
            // Under one mebibyte, used swap shows whole kibibytes: 512000 bytes gives 500K, and
            // zero gives 0M.
            usedBytes > 0 -> "${usedBytes / 1024}K"
            else -> "0M"
        }
}
