/*
 * Robolectric tests for the version check and the link rules. Dialog tests set the installed
 * versionName through the shadow package manager, launch MainActivity, and poll for the update
 * AlertDialog. Other tests call AppVersionManager's sheet parser and URL normalizer directly. One
 * test runs checkVersion against a local HTTP server whose status changes between calls. The last
 * checks which URL schemes WebPrintHelper opens externally.
 */
package com.example

import android.app.AlertDialog
import com.example.print.WebPrintHelper
import com.example.version.AppVersionConfig
import com.example.version.AppVersionManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class VersionAndRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Returns the first dialog seen, or null. It polls up to 50 times, idling the main looper and
     * sleeping 20 ms each time, so a check that finishes off the main thread has about one second
     * to show its dialog.
     */
    private fun startAndWaitForCheck(versionName: String): AlertDialog? {
        // This must run before the activity is built, because the check compares against the
        // installed versionName.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = versionName
        Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(50) {
            idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun differingBundledVersionShowsDialogWhoseButtonOpensDownload() {
        // "0.9" differs from the bundled "1.0", so a dialog is required, and !! fails the test if
        // none appears.
        val dialog = startAndWaitForCheck("0.9")!!
        assertTrue(shadowOf(dialog).message.contains("Versi saat ini: 0.9\nVersi terbaru: 1.0"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(AppVersionConfig.DEFAULT_DOWNLOAD_APK_URL, shadowOf(context).nextStartedActivity.dataString)
    }

    @Test
    fun equalVersionShowsNoDialog() {
        assertNull(startAndWaitForCheck("1.0"))
    }

    @Test
    fun sheetDataParsing() {
        // These cover a value on the line after its label, a value after a comma, and a dotted
        // version inside free text. Text with no version gives null.
        assertEquals("18", AppVersionManager.parseVersionFromSheetData("Catatan 9.9\nVERSI\n18"))
        assertEquals("17", AppVersionManager.parseVersionFromSheetData("Nama,Aplikasi\nVersi Aplikasi,17"))
        assertEquals("3.4.1", AppVersionManager.parseVersionFromSheetData("Rilis terbaru: 3.4.1 stabil"))
        assertNull(AppVersionManager.parseVersionFromSheetData("tidak ada\n"))
        val id = "1AbCdEfGhIjKlMnOpQrStUvWxYz_0123"
        // Surrounding spaces are trimmed and an edit link becomes the CSV export link, while a
        // link that is not a sheet stays unchanged.
        assertEquals("https://docs.google.com/spreadsheets/d/$id/export?format=csv",
            AppVersionManager.normalizeGoogleSheetUrl(" https://docs.google.com/spreadsheets/d/$id/edit?usp=sharing "))
        assertEquals("https://example.com/versi.csv", AppVersionManager.normalizeGoogleSheetUrl("https://example.com/versi.csv"))
    }

    @Test
    fun checkVersionReadsTheSheetAndFallsBackToTheBundledFile() {
        // The handler reads this var on each request, so setting it to 500 later makes the next
        // fetch fail.
        var status = 200
        // Port 0 lets the system choose a free port, which is read back for the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = "Versi Aplikasi,2.0".toByteArray()
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/sheet.csv"
        try {
            val live = runBlocking { AppVersionManager.checkVersion(context, url) }
            assertEquals("2.0", live.latestVersion)
            assertTrue(live.isDifferent)
            // With the fetch failing, checkVersion falls back to the bundled file, which reports
            // "1.0" with no difference.
            status = 500
            val bundled = runBlocking { AppVersionManager.checkVersion(context, url) }
            assertEquals("1.0", bundled.latestVersion)
            assertFalse(bundled.isDifferent)
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun onlyNonWebSchemesOpenExternally() {
        assertFalse(WebPrintHelper.shouldOpenExternally("https://example.com"))
        assertFalse(WebPrintHelper.shouldOpenExternally("about:blank"))
        assertFalse(WebPrintHelper.shouldOpenExternally("example.com"))
        assertTrue(WebPrintHelper.shouldOpenExternally("intent://scan#Intent;scheme=zxing;end"))
    }
}
