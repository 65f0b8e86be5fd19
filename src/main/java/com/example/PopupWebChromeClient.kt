/*
 * Browser events for the popup WebView. It reports title, URL and progress to the view model
 * through the popup updates, without back or forward state. It injects the print hook and passes
 * file chooser requests to the current picker lambda. When the page closes its window, it tells
 * the view model.
 */
package com.example

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.State
import com.example.print.WebPrintHelper
import com.example.viewmodel.WebPrintViewModel

internal class PopupWebChromeClient(
    private val viewModel: WebPrintViewModel,
    private val launchFilePickerState: State<(ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The threshold here is 10 rather than 15, so the popup gets the hook one progress step
        // earlier than the main view.
        if (newProgress >= 10) WebPrintHelper.injectPrintHook(view)
        viewModel.onPopupPageUpdated(
            title = view?.title, 
            currentUrl = view?.url, 
            progress = newProgress,
            isLoading = newProgress < 100
        )
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // Progress is read from the view because title callbacks carry none; a null view counts as
        // finished, at 100.
        viewModel.onPopupPageUpdated(
            title = title, 
            currentUrl = view?.url, 
            progress = view?.progress ?: 100,
            isLoading = view?.let { it.progress < 100 } == true
        )
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean = launchFilePickerState.value.invoke(filePathCallback, fileChooserParams)

    /**
     * The closure is triggered by the page's own window.close; the view model handles removing the
     * popup.
     */
    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        viewModel.onPopupWindowClosed()
    }
}
