/*
 * Saves what the launched app shows as a PNG. It boots the app through launchApp, lets background
 * work settle, draws the decor view into a bitmap of the same size and saves it at full quality.
 */
package com.jalribex.tfillin

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app with Robolectric as its host, as a phone would, and writes what the screen shows
 * to target/screen.png. Run by the README's start command; Surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val screen = launchApp().get().window.decorView
        settle()
        // The decor view already has its size from the layout pass in setup, and native graphics
        // mode makes the drawn pixels real.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // The relative path resolves against the working directory; if target does not exist
        // there, outputStream throws FileNotFoundException.
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
