package com.example

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Finds the views of a screen built in code, by type and text. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
fun View.button(text: String) = all().filterIsInstance<Button>().first { it.text == text }
fun View.shows(text: String) = all().any { it is TextView && it.isShown && it.text.toString() == text }
fun idle() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val screen = activity.window.decorView
    private val web = shadowOf(activity.mainWebView)
    private val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)!!

    @Test
    fun typedAddressLoadsWithHttpsAndPageStateIsShown() {
        val field = screen.all().filterIsInstance<EditText>().single()
        assertEquals("Ketik alamat web", field.hint)
        field.setText("  ")
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertNull(web.lastLoadedUrl)
        field.setText("example.com")
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.com", web.lastLoadedUrl)

        assertFalse(screen.button("Kembali").isEnabled)
        web.pushEntryToHistory("https://example.com")
        web.pushEntryToHistory("https://example.com/a")
        web.webChromeClient.onReceivedTitle(activity.mainWebView, "Halaman A")
        assertTrue(screen.shows("Halaman A"))
        assertTrue(screen.button("Kembali").isEnabled)
        screen.button("Muat Ulang").performClick()
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun lastLostNetworkShowsNoticeAndItsReturnReloadsThePage() {
        val connectivity = shadowOf(connectivityManager)
        val callback = connectivity.networkCallbacks.single()
        val network = connectivityManager.activeNetwork!!
        activity.mainWebView.loadUrl("https://example.com/page")
        web.webChromeClient.onProgressChanged(activity.mainWebView, 100)
        activity.mainWebView.loadUrl("about:blank")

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
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        web.setCanGoBack(false)
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Keluar Aplikasi", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)

        controller.destroy()
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
        assertTrue(web.wasDestroyCalled())
    }
}
