/*
 * Smallest use of CaptureRule: launches the app once, then prints ApiServer's URL, the name of the
 * opened activity and its visible texts.
 */
package io.selronix.capture

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the stand-in server, the app pointed at it, LauncherActivity launched through
 * the app's own manifest and CaptureApp; prints the screen that opens and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @get:Rule
    val app = CaptureRule()

    @Test
    fun start() {
        val screen = app.launch()
        // The path is relative to the test run's working directory; screenshot creates the missing
        // directories.
        val png = app.screenshot(screen, File("target/start-screen.png"))
        println("API stand-in: ${app.server.url}")
        println("Opened: ${screen.javaClass.simpleName}")
        app.texts(screen).forEach { println("  $it") }
        println("Screen saved as ${png.absolutePath}")
    }
}
