package com.seltevan.statuswidget.data

/** One row in a Top processes list. */
data class ProcessItem(
    val pid: Int,
    val name: String,
    val cpuPercent: Double,
    val memoryMb: Double,
)
