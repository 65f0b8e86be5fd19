/*
 * Drives MainActivity under Robolectric through its real views, shadows and WebView clients. It
 * covers address entry, network notices, back handling, printing with the config, the event log,
 * popups, external links and file choosing. The helpers below walk a view tree built in code.
 * RecordingPrintManager stands in for the print service and keeps job names with their attributes
 * in a shared list, which each test instance clears. Each test gets a fresh activity from the
 * field initializers.
 */
package com.example

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.print.PrintJavascriptInterface
import com.example.print.WebPrintHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Finds the views of a screen built in code, by type and text. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
/**
 * Throws if no button has exactly that text.
 */
fun View.button(text: String) = all().filterIsInstance<Button>().first { it.text == text }
/**
 * Matches a substring, and only in text views that are actually shown.
 */
fun View.shows(text: String) = all().any { it is TextView && it.isShown && text in it.text.toString() }
/**
 * Runs queued main-looper work, including prints posted by PrintJavascriptInterface.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Records print calls; the host has no print service. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(jobName: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        // Keeps the attributes so tests can check paper, orientation and color. Returns no job
        // because the host has no print service.
        jobs += jobName to attributes!!
        return null
    }

    // Lives in the companion, so it outlives each activity and must be cleared per test.
    companion object { val jobs = mutableListOf<Pair<String, PrintAttributes>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingPrintManager::class])
class MainActivityTest {
    /**
     * setup takes the activity through create, start and resume, so onCreate's wiring is in place.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val screen = activity.window.decorView
    private val main = activity.mainWebView
    private val web = shadowOf(main)
    /**
     * The main chrome client, called directly to play page events.
     */
    private val chrome = web.webChromeClient
    private val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)!!
    private val jobs = RecordingPrintManager.jobs.apply { clear() }

    /**
     * Idles after the click so dialogs and posted work settle before the next assertion.
     */
    private fun click(text: String, view: View = screen) = view.button(text).performClick().also { idle() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun openPopup(): WebView {
        val transport = main.WebViewTransport()
        // Plays a page's window.open. The chrome client must accept and put a WebView into the
        // transport, which the message then delivers.
        assertTrue(chrome.onCreateWindow(main, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        idle()
        return transport.webView!!
    }

    @Test
    fun typedAddressLoadsWithHttpsAndPageStateIsShown() {
        val field = screen.all().filterIsInstance<EditText>().single()
        assertEquals("Ketik alamat web", field.hint)
        // Blank input must leave nothing loaded.
        field.setText("  ")
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertNull(web.lastLoadedUrl)
        field.setText("example.com")
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.com", web.lastLoadedUrl)

        assertFalse(screen.button("Kembali").isEnabled)
        // Only the shadow changes here. The button follows once a page event, here a received
        // title, passes the new state on.
        web.setCanGoBack(true)
        chrome.onReceivedTitle(main, "Halaman A")
        assertTrue(screen.shows("Halaman A"))
        assertTrue(screen.button("Kembali").isEnabled)
        click("Muat Ulang")
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun lastLostNetworkShowsNoticeAndItsReturnReloadsThePage() {
        val connectivity = shadowOf(connectivityManager)
        val callback = connectivity.networkCallbacks.single()
        val network = connectivityManager.activeNetwork!!
        main.loadUrl("https://example.com/page")
        // This progress report is expected to record /page as the current address. The about:blank
        // load after it is never reported, so the expected reload on return is /page.
        chrome.onProgressChanged(main, 100)
        main.loadUrl("about:blank")

        // An onAvailable while already online must not reload, so the last load stays about:blank.
        callback.onAvailable(network)
        idle()
        assertEquals("about:blank", web.lastLoadedUrl)

        // Another network still online: no notice.
        connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        callback.onLost(network)
        idle()
        assertFalse(screen.shows("Tidak ada koneksi internet"))

        // With no active default network, the next loss counts as going offline.
        connectivity.setDefaultNetworkActive(false)
        callback.onLost(network)
        idle()
        assertTrue(screen.shows("Tidak ada koneksi internet"))

        connectivity.setDefaultNetworkActive(true)
        callback.onAvailable(network)
        idle()
        assertFalse(screen.shows("Tidak ada koneksi internet"))
        assertEquals("https://example.com/page", web.lastLoadedUrl)
    }

    @Test
    fun backGoesBackThenAsksBeforeLeavingAndDestroyDisposes() {
        web.setCanGoBack(true)
        // Goes back without any dialog.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertNull(dialog())

        web.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals("Keluar Aplikasi", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)

        // Destroying must unregister the network callback and destroy the main WebView.
        controller.destroy()
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
        assertTrue(web.wasDestroyCalled())
    }

    @Test
    fun pageWindowPrintReachesPrintManagerWithCurrentConfig() {
        // A progress update is expected to inject the print hook into the page.
        chrome.onProgressChanged(main, 50)
        assertTrue("${WebPrintHelper.JS_INTERFACE_NAME}.print()" in web.lastEvaluatedJavascript)
        (web.getJavascriptInterface(WebPrintHelper.JS_INTERFACE_NAME) as PrintJavascriptInterface).print()
        idle()
        val attributes = jobs.single().second
        // The defaults are A4 in color, with no confirmation, so the job goes straight through.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes.mediaSize)
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.colorMode)
    }

    @Test
    fun settingsChangeTheNextToolbarPrintWhichIsConfirmedFirst() {
        click("Pengaturan")
        val form = dialog().window!!.decorView
        listOf("Thermal 58mm (58 × 160 mm)", "Lanskap (Mendatar)", "Hitam Putih (B&W)").forEach {
            // Radio buttons are Buttons, so they are found by their label text.
            form.all().filterIsInstance<Button>().first { b -> b.text == it }.performClick()
        }
        // Turns confirmation on, so the next toolbar print asks first.
        form.all().filterIsInstance<CheckBox>().first { it.text == "Konfirmasi sebelum mencetak" }.performClick()
        click("Simpan", form)

        click("Cetak")
        assertTrue(shadowOf(dialog()).message.contains("Tombol Toolbar"))
        // The first print is cancelled in its dialog, and the second dialog is left open, so no
        // job exists before the positive click.
        click("Batal", dialog().window!!.decorView)
        click("Cetak")
        assertTrue(jobs.isEmpty())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val attributes = jobs.single().second
        // The saved choices reach the print attributes: the 58 mm paper, landscape and monochrome.
        assertEquals("POS_58MM", attributes.mediaSize!!.id)
        assertFalse(attributes.mediaSize!!.isPortrait)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, attributes.colorMode)
    }

    @Test
    fun eventLogListsPrintsAlertsAndPopupsNewestFirst() {
        // With default settings this prints at once and logs PRINT; the alert that follows logs
        // JS_ALERT on top.
        click("Cetak")
        chrome.onJsAlert(main, "https://example.com", "Halo", null)
        click("Pengaturan")
        val log = dialog().window!!.decorView.all().filterIsInstance<TextView>().first { it.text.startsWith("Log") }.text
        // The alert line must come directly above the print line, newest first.
        assertTrue(Regex("""\d\d:\d\d:\d\d JS_ALERT: Halo\n\d\d:\d\d:\d\d PRINT: Tombol Toolbar""").containsMatchIn(log))
    }

    @Test
    fun popupShowsOverThePageAutoPrintsOnceAndClosesThreeWays() {
        val popup = openPopup()
        val popupWeb = shadowOf(popup)
        assertTrue(screen.shows("Jendela Popup"))
        assertTrue(popup.isShown)
        assertTrue(popupWeb.getJavascriptInterface(WebPrintHelper.JS_INTERFACE_NAME) is PrintJavascriptInterface)
        popupWeb.webChromeClient.onReceivedTitle(popup, "Struk")
        assertTrue(screen.shows("Struk"))
        popupWeb.webViewClient.onPageFinished(popup, "https://example.com/struk")
        // A second finished load must not trigger another automatic print.
        popupWeb.webViewClient.onPageFinished(popup, "https://example.com/struk")
        assertEquals(1, jobs.size)
        // A manual popup print still works after the automatic one.
        click("Cetak Popup")
        assertEquals(2, jobs.size)

        // The first of three ways to close: the page closes its own window, then the Tutup button,
        // then the back key.
        popupWeb.webChromeClient.onCloseWindow(popup)
        idle()
        assertTrue(popupWeb.wasDestroyCalled())
        assertFalse(screen.shows("Jendela Popup"))
        openPopup()
        click("Tutup")
        assertFalse(screen.shows("Jendela Popup"))
        val third = openPopup()
        activity.onBackPressed()
        assertTrue(shadowOf(third).wasDestroyCalled())
    }

    @Test
    fun appLinksOpenTheirAppOrSayNoneCan() {
        // A tel link behind a new-window request is handed to the dialer. The false result means
        // no popup is created.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.PHONE_TYPE, "tel:0812"))
        assertFalse(chrome.onCreateWindow(main, false, true, null))
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals(Uri.parse("tel:0812"), started.data)

        // Makes starting an activity with no resolving app throw, so the toast path runs.
        shadowOf(activity.application).checkActivities(true)
        WebPrintHelper.openExternalUrlOrApp(activity, "whatsapp://send?text=hi")
        assertEquals("Tidak ada aplikasi untuk membuka tautan ini", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserGetsThePickedFileOrNull() {
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val picked = Uri.parse("content://media/1")
        // The first round picks a file with RESULT_OK; the second cancels with no data.
        for (result in listOf(Intent().setData(picked), null)) {
            assertTrue(chrome.onShowFileChooser(main, { answers += it }, params))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals("image/*", request.intent.type)
            // Each round answers the callback registered by its own chooser.
            shadowOf(activity).receiveResult(request.intent, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        }
        assertEquals(listOf(picked), answers[0]!!.toList())
        assertNull(answers[1])
    }
}
