/*
 * Shows a web browser screen built from plain views, whose pages can be printed through the system
 * print service. Page events from the WebView clients go into WebPrintViewModel, which calls back
 * render to redraw and confirmOrPrint to print. The page's JavaScript interface, the toolbar and
 * the popup panel all start a print through requestPrint, which passes through the view model and
 * back. The single popup WebView and any waiting file upload callback live in two state holders
 * shared with the clients and the disposer. onCreate must build the WebView before the screen, and
 * the screen before the first render, because render reads the lateinit views.
 */
package com.example

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import com.example.model.PaperSizeOption
import com.example.model.PendingPrintRequest
import com.example.model.PrintColorOption
import com.example.model.PrintConfig
import com.example.model.PrintOrientation
import com.example.model.PrintSourceType
import com.example.print.PrintJavascriptInterface
import com.example.print.WebPrintHelper
import com.example.version.AppVersionManager
import com.example.viewmodel.WebPrintViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    internal val viewModel = WebPrintViewModel()
    /**
     * Runs the version check on the main thread; onDestroy cancels it.
     */
    private val scope = MainScope()
    /**
     * Holds the one open popup WebView, or null. Once the view model no longer shows a popup,
     * render removes the popup, destroys it and sets this back to null.
     */
    private val popupWebViewState = mutableStateOf<WebView?>(null)
    /**
     * The upload callback waiting for onActivityResult. WebView expects exactly one answer per
     * callback, so this is cleared after each answer.
     */
    private val pendingFileUploadCallbackState = mutableStateOf<ValueCallback<Array<Uri>>?>(null)
    /**
     * Handed to the chrome clients so that file choosers from either WebView reach
     * launchFilePicker.
     */
    private val launchFilePickerState =
        mutableStateOf<(ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean>(::launchFilePicker)
    internal lateinit var mainWebView: WebView
    private lateinit var disposableEffect: WebViewDisposableEffect

    private lateinit var urlField: EditText
    private lateinit var backButton: Button
    private lateinit var forwardButton: Button
    private lateinit var titleView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var offlineView: TextView
    private lateinit var popupPanel: LinearLayout
    private lateinit var popupTitleView: TextView
    private lateinit var popupProgressBar: ProgressBar
    private lateinit var popupContainer: FrameLayout
    /**
     * The address last written into urlField. render rewrites the field only when the view model's
     * URL differs, so a progress or title update does not wipe out text the user is typing.
     */
    private var shownUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before buildScreen adds it to the layout, and before the network callback and the
        // disposer receive it.
        mainWebView = configureWebView(WebView(this), PrintSourceType.MAIN_WEBVIEW).apply {
            // Web links stay in the app; other schemes go to the app that handles them.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    // Returning false lets the WebView load the URL itself. Returning true cancels
                    // the load after the link is handed off, for example "tel:0812" to the dialer.
                    if (!WebPrintHelper.shouldOpenExternally(url)) return false
                    WebPrintHelper.openExternalUrlOrApp(this@MainActivity, url)
                    return true
                }
            }
            webChromeClient = MainWebChromeClient(
                viewModel, launchFilePickerState, this@MainActivity, ::createPopupWebView, popupWebViewState
            )
        }
        // buildScreen assigns every lateinit view, so it has to run before anything calls render.
        setContentView(buildScreen())

        // If the system service is missing, no callback is registered and the disposer receives
        // null.
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val networkCallback = NetworkReloadCallback(mainWebView, viewModel, this)
        // Watches every network that offers internet, not only the default one, so a single onLost
        // does not by itself mean the device is offline.
        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback
        )
        // Collects what onDestroy releases: the network callback, the main WebView, a waiting
        // upload callback and any popup.
        disposableEffect = WebViewDisposableEffect(
            connectivityManager, networkCallback, mainWebView, pendingFileUploadCallbackState, popupWebViewState
        )
        // Hooked up only after the views exist. The explicit render that follows draws the initial
        // state: online, not loading, no popup.
        viewModel.onStateChanged = ::render
        viewModel.onPrintRequested = ::confirmOrPrint
        render()
        // The dialog appears only when the check reports a different version; cancelling the scope
        // in onDestroy stops a late result from showing it.
        scope.launch {
            val result = AppVersionManager.checkVersion(this@MainActivity)
            if (result.isDifferent) AlertDialog.Builder(this@MainActivity)
                .setTitle("Versi Baru Tersedia")
                .setMessage("Versi saat ini: ${result.currentVersion}\nVersi terbaru: ${result.latestVersion}\nSumber: ${result.sourceDescription}")
                .setPositiveButton("Unduh APK") { _, _ -> AppVersionManager.openDownloadPage(this@MainActivity, result.downloadUrl) }
                .setNegativeButton("Nanti", null)
                .show()
        }
    }

    override fun onDestroy() {
        // Cancelled first so a version check that finishes during teardown cannot open a dialog.
        scope.cancel()
        disposableEffect.dispose()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The order matters: an open popup closes first, then main history goes back, and only
        // when neither applies does the exit dialog appear.
        when {
            // The view model only clears its flag and logs. That log triggers render, which
            // removes and destroys the popup WebView.
            viewModel.isPopupVisible -> viewModel.onPopupWindowClosed()
            mainWebView.canGoBack() -> mainWebView.goBack()
            else -> AlertDialog.Builder(this)
                .setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.exit_dialog_confirm) { _, _ -> finish() }
                .setNegativeButton(R.string.exit_dialog_cancel, null)
                .show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the file chooser's result is handled here.
        if (requestCode != FILE_CHOOSER_REQUEST) return
        pendingFileUploadCallbackState.value?.onReceiveValue(data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) })
        pendingFileUploadCallbackState.value = null
    }

    /** A second chooser while one waits answers the first with null, as WebView expects an answer to each. */
    private fun launchFilePicker(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        pendingFileUploadCallbackState.value?.onReceiveValue(null)
        pendingFileUploadCallbackState.value = callback
        // When params are absent, falls back to a GET_CONTENT picker for any type.
        startActivityForResult(params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), FILE_CHOOSER_REQUEST)
        // True tells the WebView the chooser was taken over and the callback will be answered
        // later.
        return true
    }

    /**
     * Gives the main and popup WebViews the same settings, plus a print interface bound to their
     * own source type, so each print request records where it came from.
     */
    private fun configureWebView(webView: WebView, sourceType: PrintSourceType) = webView.apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Multiple-window support, together with automatic window opening, sends a page's
        // window.open to the chrome client's onCreateWindow instead of loading it in place.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        addJavascriptInterface(PrintJavascriptInterface { requestPrint(sourceType) }, WebPrintHelper.JS_INTERFACE_NAME)
    }

    /**
     * The popup gets its own clients that report to the view model. It is not attached here;
     * render adds it to popupContainer.
     */
    private fun createPopupWebView() = configureWebView(WebView(this), PrintSourceType.POPUP_WINDOW).apply {
        webViewClient = PopupWebViewClient(viewModel)
        webChromeClient = PopupWebChromeClient(viewModel, launchFilePickerState)
    }

    private fun loadAddress(input: String) {
        val address = input.trim()
        if (address.isEmpty()) return
        mainWebView.loadUrl(if ("://" in address) address else "https://$address")
    }

    /**
     * Returns null for the popup when none is open.
     */
    private fun targetWebView(isPopup: Boolean) = if (isPopup) popupWebViewState.value else mainWebView

    private fun requestPrint(sourceType: PrintSourceType) {
        // A popup print with no popup open is dropped. A missing title or URL becomes an empty
        // string.
        val webView = targetWebView(sourceType == PrintSourceType.POPUP_WINDOW) ?: return
        viewModel.requestPrint(sourceType, webView.title.orEmpty(), webView.url.orEmpty())
    }

    private fun confirmOrPrint(request: PendingPrintRequest) {
        val paper = viewModel.printConfig.paperSize
        // With confirmation off, the request goes straight to print.
        if (!viewModel.printConfig.showConfirmPopupBeforeSystemPrint) return print(request)
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi Cetak")
            .setMessage("${request.jobTitle}\nSumber: ${request.sourceType.badgeLabel}\nKertas: ${paper.label} (${paper.dimensionsText})")
            .setPositiveButton(R.string.action_print) { _, _ -> print(request) }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun print(request: PendingPrintRequest) {
        // Looks up the WebView again at print time because the popup may have closed while the
        // dialog was open; in that case nothing prints and nothing is logged.
        val webView = targetWebView(request.isTargetingPopupWebView) ?: return
        // A blank job title falls back to the app name.
        WebPrintHelper.printWebView(this, webView, request.jobTitle.ifBlank { getString(R.string.app_name) }, viewModel.printConfig)
        // Logged once the job is handed to the print service, which is not the same as the page
        // having printed.
        viewModel.onPrinted(request)
    }

    private fun showSettingsDialog() {
        // The dialog starts from the current config. Nothing changes until Simpan builds a new
        // PrintConfig from the form.
        val config = viewModel.printConfig
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 16) }
        val paper = addChoices(form, "Ukuran Kertas", PaperSizeOption.entries, config.paperSize) { "${it.label} (${it.dimensionsText})" }
        val orientation = addChoices(form, "Orientasi", PrintOrientation.entries, config.orientation) { it.label }
        val colorMode = addChoices(form, "Warna", PrintColorOption.entries, config.colorMode) { it.label }
        val confirm = CheckBox(this).apply { text = "Konfirmasi sebelum mencetak"; isChecked = config.showConfirmPopupBeforeSystemPrint }
        val autoPrint = CheckBox(this).apply { text = "Cetak otomatis jendela popup"; isChecked = config.autoPrintOnWindowOpenPopup }
        form.addView(confirm)
        form.addView(autoPrint)
        form.addView(TextView(this).apply {
            // A snapshot of the log taken when the dialog opens, newest entry first as the view
            // model stores it.
            text = (listOf("Log Kejadian") + viewModel.logs.map { "${it.timestamp} ${it.eventType}: ${it.detail}" }).joinToString("\n")
        })
        AlertDialog.Builder(this)
            .setTitle(R.string.action_settings)
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Simpan") { _, _ ->
                viewModel.updatePrintConfig(PrintConfig(paper(), orientation(), colorMode(), confirm.isChecked, autoPrint.isChecked))
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /** Adds a heading and one radio button per option; the returned function reads the choice. */
    private fun <T> addChoices(form: LinearLayout, heading: String, options: List<T>, selected: T, label: (T) -> String): () -> T {
        val group = RadioGroup(this)
        options.forEachIndexed { index, option ->
            group.addView(RadioButton(this).apply { id = index + 1; text = label(option); isChecked = option == selected })
        }
        form.addView(TextView(this).apply { text = heading })
        form.addView(group)
        // Subtracting 1 turns the checked id back into its index; id 3 reads options[2].
        return { options[group.checkedRadioButtonId - 1] }
    }

    /**
     * Mixed-case text, a small font and narrow side padding let five buttons share one row.
     */
    private fun button(textId: Int, onClick: () -> Unit) =
        Button(this).apply { setText(textId); isAllCaps = false; textSize = 12f; setPadding(4, paddingTop, 4, paddingBottom); setOnClickListener { onClick() } }

    private fun buildScreen(): View {
        // Zero width with weight 1 splits a row evenly. Each view receives its own copy of these
        // params.
        val weighted = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        urlField = EditText(this).apply {
            setHint(R.string.url_hint)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_GO
            // Returns true for any editor action, so the keyboard's Go key loads the address.
            setOnEditorActionListener { _, _, _ -> loadAddress(text.toString()); true }
        }
        backButton = button(R.string.action_back) { mainWebView.goBack() }
        forwardButton = button(R.string.action_forward) { mainWebView.goForward() }
        val toolbar = LinearLayout(this).apply {
            listOf(
                backButton, forwardButton, button(R.string.action_reload) { mainWebView.reload() },
                button(R.string.action_print) { requestPrint(PrintSourceType.MANUAL_TOOLBAR) },
                button(R.string.action_settings, ::showSettingsDialog)
            ).forEach { addView(it, LinearLayout.LayoutParams(weighted)) }
        }
        titleView = TextView(this)
        // The horizontal style draws progress from 0 to 100 as a bar.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        offlineView = TextView(this).apply {
            text = "Tidak ada koneksi internet"
            setBackgroundColor(Color.rgb(183, 28, 28))
            setTextColor(Color.WHITE)
        }
        popupTitleView = TextView(this)
        popupProgressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        popupContainer = FrameLayout(this)
        // Added after mainWebView in the same FrameLayout, so the panel covers the page. render
        // shows it only while a popup exists.
        popupPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(LinearLayout(this@MainActivity).apply {
                addView(popupTitleView, LinearLayout.LayoutParams(weighted))
                addView(button(R.string.action_print_popup) { requestPrint(PrintSourceType.POPUP_WINDOW) })
                addView(button(R.string.action_close_popup) { viewModel.onPopupWindowClosed() })
            })
            addView(popupProgressBar)
            // Zero height with weight 1 gives the popup WebView all the panel space below its
            // header and progress bar.
            addView(popupContainer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        val content = FrameLayout(this).apply {
            addView(mainWebView)
            addView(popupPanel)
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(urlField, toolbar, titleView, progressBar, offlineView).forEach(::addView)
            // The content area takes whatever height the fixed rows above leave free.
            addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    /** Draws the view model's state; a popup that the view model closed is taken off and destroyed here. */
    private fun render() {
        if (viewModel.currentUrl != shownUrl) {
            shownUrl = viewModel.currentUrl
            urlField.setText(shownUrl)
        }
        titleView.text = viewModel.title
        progressBar.progress = viewModel.progress
        progressBar.visibility = if (viewModel.isLoading) View.VISIBLE else View.GONE
        backButton.isEnabled = viewModel.canGoBack
        forwardButton.isEnabled = viewModel.canGoForward
        offlineView.visibility = if (viewModel.isOnline) View.GONE else View.VISIBLE
        val popup = popupWebViewState.value
        // A popup that should be shown is attached once; the parent check stops a second addView
        // of the same child on later redraws.
        if (popup != null && viewModel.isPopupVisible) {
            if (popup.parent == null) popupContainer.addView(popup)
            popupTitleView.text = viewModel.popupTitle ?: getString(R.string.popup_window_title)
            popupProgressBar.progress = viewModel.popupProgress
            popupProgressBar.visibility = if (viewModel.isPopupLoading) View.VISIBLE else View.GONE
        } else if (popup != null) {
            popupContainer.removeView(popup)
            popup.destroy()
            popupWebViewState.value = null
        }
        // Reads the state after the cleanup above, so the panel hides in the same pass that
        // destroys the popup.
        popupPanel.visibility = if (popupWebViewState.value != null) View.VISIBLE else View.GONE
    }

    private companion object {
        /**
         * The request code onActivityResult matches.
         */
        const val FILE_CHOOSER_REQUEST = 1
    }
}
