/*
 * Immutable description of one app release: version code and name, download URL and release notes.
 */
package com.seltevan.statuswidget.data

data class AppVersionStatus(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String
)
