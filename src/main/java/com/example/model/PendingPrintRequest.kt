/*
 * Describes a queued print job: title, page URL, origin, and whether it targets a popup WebView.
 */
package com.example.model

data class PendingPrintRequest(
    val id: Long = System.currentTimeMillis(),
    val jobTitle: String,
    val pageUrl: String,
    val sourceType: PrintSourceType,
    val isTargetingPopupWebView: Boolean
)
