/*
 * Connects the main WebView's browser events to the view model and the surrounding UI. Each
 * progress or title change sends a full navigation snapshot to the view model. File chooser
 * requests go to whatever picker lambda the state holds at that moment. A new-window request
 * either opens the tapped link outside the app or returns a new popup WebView through the message
 * transport. JavaScript alerts are logged and then handled by the default behaviour.
 */
package com.example

import android.content.Context
import android.net.Uri
import android.os.Message
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.print.WebPrintHelper
import com.example.viewmodel.WebPrintViewModel

internal class MainWebChromeClient(
    private val viewModel: WebPrintViewModel,
    private val launchFilePickerState: State<(ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean>,
    private val context: Context,
    private val createConfiguredPopupWebView: () -> WebView,
    private val popupWebViewState: MutableState<WebView?>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Every progress callback at 15 or above injects the hook again, so it runs many times
        // during one load; a callback at 10 injects nothing.
        if (newProgress >= 15) WebPrintHelper.injectPrintHook(view)
        // Loading is true only below 100, so progress 99 reports loading and 100 reports done.
        viewModel.updateWebViewNavigationState(
            title = view?.title,
            currentUrl = view?.url,
            isLoading = newProgress < 100,
            progress = newProgress,
            canGoBack = view?.canGoBack() == true,
            canGoForward = view?.canGoForward() == true
        )
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // Title callbacks carry no progress, so it is read from the view; with a null view this
        // reports progress 100 and not loading.
        viewModel.updateWebViewNavigationState(
            title = title,
            currentUrl = view?.url,
            isLoading = view?.let { it.progress < 100 } == true,
            progress = view?.progress ?: 100,
            canGoBack = view?.canGoBack() == true,
            canGoForward = view?.canGoForward() == true
        )
    }

    /**
     * The state is read at call time, so the latest picker lambda is used; its Boolean tells the
     * WebView whether the request was taken.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean = launchFilePickerState.value.invoke(filePathCallback, fileChooserParams)

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // The hit test extra holds the URL of the touched element, which may be null when a script
        // opens the window without a tap.
        val targetUrl = view?.hitTestResult?.extra
        if (!targetUrl.isNullOrBlank() && WebPrintHelper.shouldOpenExternally(targetUrl)) {
            WebPrintHelper.openExternalUrlOrApp(context, targetUrl)
            // Returning false tells the WebView that no window was created for this request.
            return false
        }
        // Without a transport object, there is nowhere to hand back a new WebView, so the request
        // is declined.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        
        val newPopupWebView = createConfiguredPopupWebView()
        popupWebViewState.value = newPopupWebView
        viewModel.onPopupWindowCreated()
        
        // The new view must be set on the transport before the message is sent, or the WebView
        // receives no window.
        transport.webView = newPopupWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        viewModel.addLog("JS_ALERT", message ?: "Alert dari halaman web")
        // The default handling decides whether a dialog appears and how the result completes.
        return super.onJsAlert(view, url, message, result)
    }
}
