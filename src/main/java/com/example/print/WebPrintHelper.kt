/*
 * Handles links and printing for the WebViews. It decides which URLs leave the app and opens them
 * with an intent. It points a page's window.print() at a JavaScript interface. It turns a
 * PrintConfig into PrintAttributes for the system PrintManager. PrintJavascriptInterface moves
 * page calls onto the main thread before the activity's print path runs.
 */
package com.example.print

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.example.model.PrintConfig
import com.example.model.PrintOrientation

object WebPrintHelper {
    /** The name the print interface is added under and the hook calls. */
    const val JS_INTERFACE_NAME = "AndroidPrint"

    /**
     * Schemes the WebView loads itself; any other scheme, such as tel or intent, leaves the app.
     */
    private val WEB_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript", "file")

    /** Points the page's window.print() at the interface; assigning it again on a later call is harmless. */
    fun injectPrintHook(view: WebView?) {
        view?.evaluateJavascript("window.print = function() { $JS_INTERFACE_NAME.print(); };", null)
    }

    fun shouldOpenExternally(url: String): Boolean {
        // A URL without a scheme, such as "example.com", stays in the WebView.
        val scheme = Uri.parse(url).scheme?.lowercase() ?: return false
        return scheme !in WEB_SCHEMES
    }

    fun openExternalUrlOrApp(context: Context, url: String) {
        try {
            val uri = Uri.parse(url)
            // intent: URLs are parsed into the Intent they describe. tel: opens the dialer, not a
            // call.
            val intent = when (uri.scheme?.lowercase()) {
                "intent" -> Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                "tel" -> Intent(Intent.ACTION_DIAL, uri)
                else -> Intent(Intent.ACTION_VIEW, uri)
            }
            // NEW_TASK lets a non-activity context start it. A missing app or an unparsable intent
            // URL lands in the catch and shows a toast instead.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(context, "Tidak ada aplikasi untuk membuka tautan ini", Toast.LENGTH_SHORT).show()
        }
    }

    fun buildPrintAttributes(config: PrintConfig): PrintAttributes {
        val mediaSize = config.paperSize.toMediaSize()
        return PrintAttributes.Builder()
            .setMediaSize(if (config.orientation == PrintOrientation.LANDSCAPE) mediaSize.asLandscape() else mediaSize)
            .setColorMode(config.colorMode.androidValue)
            .build()
    }

    /** Without a print service (as under Robolectric) the adapter and the returned job may be null. */
    fun printWebView(context: Context, webView: WebView, jobTitle: String, config: PrintConfig) {
        context.getSystemService(PrintManager::class.java)
            ?.print(jobTitle, webView.createPrintDocumentAdapter(jobTitle), buildPrintAttributes(config))
    }
}

/** Added to each WebView under [WebPrintHelper.JS_INTERFACE_NAME]; page calls arrive off the main thread. */
class PrintJavascriptInterface(private val onPrint: () -> Unit) {
    @JavascriptInterface
    fun print() {
        // WebView calls interface methods off the main thread, and the print path touches views
        // and dialogs, so the call is posted to the main looper.
        Handler(Looper.getMainLooper()).post(onPrint)
    }
}
