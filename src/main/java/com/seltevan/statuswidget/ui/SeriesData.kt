/*
 * Bundles named history points with a colour value and optional unit.
 */
package com.seltevan.statuswidget.ui

import com.seltevan.statuswidget.data.HistoryPoint

data class SeriesData(
    val name: String,
    val points: List<HistoryPoint>,
    val color: Int,
    val unit: String = ""
)
