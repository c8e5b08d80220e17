/*
 * Immutable CPU reading of usage percent, core count, one-minute load and temperature.
 */
package com.seltevan.statuswidget.data

data class CpuStatus(
    val percent: Double,
    val cores: Int,
    val load1m: Double,
    val temperatureC: Double
)
