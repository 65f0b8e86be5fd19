/*
 * Forwards connectivity changes for the main WebView to the view model. Each callback is posted to
 * the WebView's thread before it does anything. When a network returns, the WebView loads any URL
 * the view model gives back. A loss is reported only if no other network still provides
 * connectivity.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.webkit.WebView
import com.example.viewmodel.WebPrintViewModel

internal class NetworkReloadCallback(
    private val configuredMainWebView: WebView,
    private val viewModel: WebPrintViewModel,
    private val context: Context
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        configuredMainWebView.post {
            // A null result means there is nothing to reload; a non-null URL is loaded into the
            // main WebView.
            viewModel.onNetworkConnectivityChanged(isConnected = true)?.let(configuredMainWebView::loadUrl)
        }
    }

    override fun onLost(network: Network) {
        configuredMainWebView.post {
            // Another network may still provide connectivity
            val stillOnline = isInternetAvailable(context)
            if (!stillOnline) viewModel.onNetworkConnectivityChanged(isConnected = false)
        }
    }
}
