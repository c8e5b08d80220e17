package com.seltevan.statuswidget.data

/** Combined disk across monitored partitions. */
data class CombinedDiskStatus(
    val totalBytes: Long,
    val usedBytes: Long,
    val freeBytes: Long,
    val percent: Double,
    val formatted: String,
    val freeFormatted: String = "",
    val count: Int = 1,
)
