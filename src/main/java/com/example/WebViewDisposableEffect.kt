/*
 * Clean-up run when the composable leaves the screen. It stops network updates, cancels any
 * pending file upload, and destroys both WebViews.
 */
package com.example

import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposableEffect(
    private val connectivityManager: ConnectivityManager?,
    private val networkCallback: NetworkReloadCallback,
    private val configuredMainWebView: WebView,
    private val pendingFileUploadCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val popupWebViewState: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Unregistering a callback that is not registered throws; the error is ignored so the
            // rest of the clean-up still runs.
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
            // ignored
        }
        // Passing null tells the WebView the file chooser was cancelled. Clearing the state stops
        // it from being called twice.
        pendingFileUploadCallbackState.value?.onReceiveValue(null)
        pendingFileUploadCallbackState.value = null
        // The popup is destroyed first, then the main view.
        popupWebViewState.value?.destroy()
        configuredMainWebView.destroy()
    }
}
