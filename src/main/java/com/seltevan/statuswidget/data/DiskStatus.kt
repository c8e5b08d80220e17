/*
 * Immutable disk reading for one mount, with a numeric percent alongside preformatted text.
 */
package com.seltevan.statuswidget.data

data class DiskStatus(
    val mount: String,
    val percent: Double,
    val formatted: String
)
