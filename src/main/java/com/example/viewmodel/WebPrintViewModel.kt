/*
 * Keeps the screen's state in properties that only its own methods change. Each change ends in
 * onStateChanged so the activity redraws. It tracks main page navigation, the popup lifecycle,
 * network state, the print config and an event log. Print requests are built here and handed to
 * onPrintRequested, and the activity reports a finished print back through onPrinted. Popup fields
 * reset on each onPopupWindowCreated. Closing only clears the flag, which leaves removing the
 * WebView to the listener.
 */
package com.example.viewmodel

import com.example.model.PendingPrintRequest
import com.example.model.PrintConfig
import com.example.model.PrintLogEntry
import com.example.model.PrintSourceType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the screen's state; the start redraws on onStateChanged and prints on onPrintRequested.
 */
class WebPrintViewModel {
    var onStateChanged: () -> Unit = {}
    var onPrintRequested: (PendingPrintRequest) -> Unit = {}

    var title = ""; private set
    var currentUrl = ""; private set
    var isLoading = false; private set
    var progress = 0; private set
    var canGoBack = false; private set
    var canGoForward = false; private set
    var isOnline = true; private set

    var isPopupVisible = false; private set
    var popupTitle: String? = null; private set
    var popupUrl = ""; private set
    var popupProgress = 0; private set
    var isPopupLoading = false; private set
    /**
     * Keeps a popup to at most one automatic print however many loads finish. It resets when a new
     * popup opens.
     */
    private var popupAutoPrinted = false

    var printConfig = PrintConfig(); private set
    /**
     * Newest entry first. Each event replaces the whole list.
     */
    var logs = listOf<PrintLogEntry>(); private set

    fun updateWebViewNavigationState(
        title: String?,
        currentUrl: String?,
        isLoading: Boolean,
        progress: Int,
        canGoBack: Boolean,
        canGoForward: Boolean
    ) {
        this.title = title.orEmpty()
        this.currentUrl = currentUrl.orEmpty()
        this.isLoading = isLoading
        this.progress = progress
        this.canGoBack = canGoBack
        this.canGoForward = canGoForward
        onStateChanged()
    }

    fun onPopupWindowCreated() {
        isPopupVisible = true
        popupTitle = null
        popupUrl = ""
        popupProgress = 0
        isPopupLoading = true
        popupAutoPrinted = false
        // addLog also fires onStateChanged, which is what shows the new popup.
        addLog("POPUP_OPEN", "Jendela popup dibuka", isPopupEvent = true)
    }

    /** With autoPrintOnWindowOpenPopup, the first finished load of a popup asks for one print. */
    fun onPopupPageUpdated(title: String?, currentUrl: String?, progress: Int, isLoading: Boolean) {
        // A blank title becomes null, so the activity falls back to its default popup title.
        popupTitle = title?.takeIf { it.isNotBlank() }
        popupUrl = currentUrl.orEmpty()
        popupProgress = progress
        isPopupLoading = isLoading
        onStateChanged()
        // For example, the first report with isLoading false prints once; a second finished load
        // finds popupAutoPrinted true and does nothing.
        if (isPopupVisible && !isLoading && printConfig.autoPrintOnWindowOpenPopup && !popupAutoPrinted) {
            popupAutoPrinted = true
            requestPrint(PrintSourceType.POPUP_WINDOW, popupTitle.orEmpty(), popupUrl)
        }
    }

    fun onPopupWindowClosed() {
        // A second close does nothing, so the close is logged once.
        if (!isPopupVisible) return
        isPopupVisible = false
        addLog("POPUP_CLOSE", "Jendela popup ditutup", isPopupEvent = true)
    }

    fun addLog(eventType: String, detail: String, isPopupEvent: Boolean = false) {
        // Time of day only, in the default locale.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        logs = listOf(PrintLogEntry(timestamp = timestamp, eventType = eventType, detail = detail, isPopupEvent = isPopupEvent)) + logs
        onStateChanged()
    }

    /** Returns the URL to reload only when the network comes back after being lost. */
    fun onNetworkConnectivityChanged(isConnected: Boolean): String? {
        // Read before isOnline changes. Going from offline to connected gives true; a connected
        // report while already online gives false, so nothing reloads.
        val cameBack = isConnected && !isOnline
        if (isConnected != isOnline) {
            isOnline = isConnected
            addLog("NETWORK", if (isConnected) "Koneksi internet kembali" else "Koneksi internet terputus")
        }
        // A blank current URL also gives null, since there is nothing to reload.
        return currentUrl.takeIf { cameBack && it.isNotBlank() }
    }

    fun updatePrintConfig(config: PrintConfig) {
        printConfig = config
        onStateChanged()
    }

    fun requestPrint(sourceType: PrintSourceType, jobTitle: String, pageUrl: String) {
        onPrintRequested(
            PendingPrintRequest(
                jobTitle = jobTitle,
                pageUrl = pageUrl,
                sourceType = sourceType,
                isTargetingPopupWebView = sourceType == PrintSourceType.POPUP_WINDOW
            )
        )
    }

    /** Logs a printed request; a cancelled one is not logged. */
    fun onPrinted(request: PendingPrintRequest) {
        // The paper label is taken from the config at log time.
        addLog("PRINT", "${request.sourceType.badgeLabel}: ${request.jobTitle} (${printConfig.paperSize.label})", request.isTargetingPopupWebView)
    }
}
