/*
 * Names where a print request came from, with a badge label for display.
 */
package com.example.model

enum class PrintSourceType(val badgeLabel: String) {
    MAIN_WEBVIEW("Halaman Utama"),
    POPUP_WINDOW("Popup window.open()"),
    MANUAL_TOOLBAR("Tombol Toolbar")
}
