/*
 * Page lifecycle handling for the popup WebView. The print hook is injected at page start, when
 * the page first becomes visible, and when it finishes, so each stage of a load gets it. Start and
 * finish also send fixed progress values of 15 and 100.
 */
package com.example

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.print.WebPrintHelper
import com.example.viewmodel.WebPrintViewModel

internal class PopupWebViewClient(
    private val viewModel: WebPrintViewModel
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        WebPrintHelper.injectPrintHook(view)
        // A fixed 15 marks the page as loading before any progress callback arrives.
        viewModel.onPopupPageUpdated(view?.title, url, 15, true)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        WebPrintHelper.injectPrintHook(view)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        WebPrintHelper.injectPrintHook(view)
        viewModel.onPopupPageUpdated(view?.title, url, 100, false)
    }
}
