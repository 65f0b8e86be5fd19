/*
 * Runs the real activity under Robolectric with native graphics so its views can be drawn. It
 * types an address into the field and sends it as a user would. It then reports the loaded URL and
 * each visible text, and saves the drawn screen as a PNG.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, not a test: MainActivity as Android starts it, the address from
 * -Daddress typed and sent, then prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        screen.all().filterIsInstance<EditText>().single().apply {
            // Without -Daddress the field stays empty, and loadAddress loads nothing.
            setText(System.getProperty("address", ""))
            onEditorAction(EditorInfo.IME_ACTION_GO)
        }
        // Runs queued main-thread work so every state change reaches the views before they are
        // read.
        idle()
        println("WebView memuat: ${shadowOf(activity.mainWebView).lastLoadedUrl}")
        // Button and EditText are TextView subclasses, so they must be matched before the plain
        // TextView branch.
        screen.all().filter { it.isShown && it is TextView }.forEach {
            when (it) {
                is Button -> println("[${it.text}] ${if (it.isEnabled) "aktif" else "nonaktif"}")
                is EditText -> println("Alamat: ${it.text} (${it.hint})")
                is TextView -> if (it.text.isNotEmpty()) println(it.text)
            }
        }
        // Uses the decor view's size, which setup has already laid out.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Layar: target/screen.png")
    }
}
