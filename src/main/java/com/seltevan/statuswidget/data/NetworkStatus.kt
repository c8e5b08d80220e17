/*
 * Immutable network reading: receive and transmit rates as raw longs, plus preformatted rate and
 * total strings.
 */
package com.seltevan.statuswidget.data

data class NetworkStatus(
    val rxRateBytesSec: Long,
    val txRateBytesSec: Long,
    val rxRateFormatted: String,
    val txRateFormatted: String,
    val totalRxFormatted: String,
    val totalTxFormatted: String
)
