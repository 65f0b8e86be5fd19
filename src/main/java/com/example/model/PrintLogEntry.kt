/*
 * Records one print event with its time text, type, detail and popup flag.
 */
package com.example.model

data class PrintLogEntry(
    val id: Long = System.currentTimeMillis(),
    val timestamp: String,
    val eventType: String,
    val detail: String,
    val isPopupEvent: Boolean = false
)
