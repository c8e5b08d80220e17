/*
 * Holds one partition's mount point, device, byte totals, usage percent and display string.
 */
package com.seltevan.statuswidget.data

data class DiskPartitionStatus(
    val mount: String,
    val device: String,
    val totalBytes: Long,
    val usedBytes: Long,
    val freeBytes: Long,
    val percent: Double,
    val formatted: String,
)
