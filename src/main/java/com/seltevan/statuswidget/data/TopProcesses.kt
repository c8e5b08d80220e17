package com.seltevan.statuswidget.data

/** Top processes by CPU and by memory. */
data class TopProcesses(
    val byCpu: List<ProcessItem>,
    val byMemory: List<ProcessItem>,
)
