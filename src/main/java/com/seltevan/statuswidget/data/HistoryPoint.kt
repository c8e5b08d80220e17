/*
 * One timestamped float sample; data-class equality compares both timestamp and value.
 */
package com.seltevan.statuswidget.data

data class HistoryPoint(
    val timestamp: Long,
    val value: Float
)
