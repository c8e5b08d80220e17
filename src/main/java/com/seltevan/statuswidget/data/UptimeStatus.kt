/*
 * Pairs uptime in seconds with a ready-made display string.
 */
package com.seltevan.statuswidget.data

data class UptimeStatus(
    val seconds: Long,
    val formatted: String
)
