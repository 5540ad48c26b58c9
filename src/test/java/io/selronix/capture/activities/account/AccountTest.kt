/*
 * Drives the account information screen from a signed-in start. It checks that the fields load
 * from ApiServer, that saving is enabled only after an edit, and that the server's error appears
 * as a toast when the load fails.
 */
package io.selronix.capture.activities.account

import android.app.Activity
import android.view.View
import android.widget.EditText
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @get:Rule
    val app = CaptureRule()

    /** Signed in: home → "account" tab → account information. */
    private fun openAccountInfo(beforeOpening: () -> Unit = {}): Activity {
        // Signing in before the launch makes it open the signed-in home screen, which holds the
        // tab bar.
        app.signIn()
        val main = app.launch()
        app.settle()
        main.findViewById<View>(R.id.tabAccount).performClick()
        app.idle()
        // Runs after the tab opens but before the info screen does, so a failure armed here hits
        // the info screen's request.
        beforeOpening()
        main.findViewById<View>(R.id.btnAccountInfo).performClick()
        app.idle()
        app.settle()
        return main
    }

    @Test
    fun accountInformationLoadsAndSaves() {
        val main = openAccountInfo()
        val firstName = main.findViewById<EditText>(R.id.firstNameField)
        val save = main.findViewById<View>(R.id.btnCta)
        val ana = app.server.photographer(CaptureRule.EMAIL)!!
        assertEquals(ana["first_name"].asString, firstName.text.toString())
        assertEquals(ana["last_name"].asString, main.findViewById<EditText>(R.id.lastNameField).text.toString())
        assertEquals(CaptureRule.EMAIL, main.findViewById<EditText>(R.id.emailField).text.toString())
        // The loaded values match the server, so nothing has changed yet and save stays off.
        assertFalse(save.isEnabled)

        firstName.setText("Anna")
        assertTrue(save.isEnabled)
        save.performClick()
        app.settle()

        assertEquals("Anna", app.server.photographer(CaptureRule.EMAIL)!!["first_name"].asString)
        // After the save, the saved value becomes the new baseline and save turns off again.
        assertEquals("Anna", firstName.text.toString())
        assertFalse(save.isEnabled)
    }

    @Test
    fun failedLoadShowsTheServersError() {
        openAccountInfo { app.server.failNext(500) }

        assertEquals("The server failed (500)", ShadowToast.getTextOfLatestToast())
    }
}
