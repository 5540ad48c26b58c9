/*
 * Robolectric tests of the signed-out path from the welcome screen through sign-in to the home
 * screen. openSignIn checks the type of each activity on the way. fill types both fields and idles
 * the looper, so the button's enabled state is current when read. The tests check the session, the
 * toast, whether another activity was queued to start, and the button's state.
 */
package io.selronix.capture.activities.login

import android.app.Activity
import android.view.View
import android.widget.EditText
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import io.selronix.capture.startup.MainActivity
import io.selronix.capture.startup.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WelcomeSignInTest {

    @get:Rule
    val app = CaptureRule()

    /** Welcome (the app's start when signed out) → its button → the sign-in screen. */
    private fun openSignIn(): Activity {
        val welcome = app.launch()
        assertTrue(welcome is WelcomeActivity)
        welcome.findViewById<View>(R.id.btnCta).performClick()
        // app.next() takes the activity the click started; also checks its type before returning
        // it.
        return app.next().also { assertTrue(it is SignInActivity) }
    }

    private fun Activity.fill(email: String, password: String) {
        findViewById<EditText>(R.id.etEmail).setText(email)
        findViewById<EditText>(R.id.etPassword).setText(password)
        app.idle()
    }

    @Test
    fun signInOpensTheHomeScreen() {
        val signIn = openSignIn()
        signIn.fill(CaptureRule.EMAIL, CaptureRule.PASSWORD)
        signIn.findViewById<View>(R.id.btnCta).performClick()

        // Peeking leaves the started intent queued, so app.next() below can still take it. The
        // wait polls because sign-in answers asynchronously.
        app.waitUntil("home screen started") { shadowOf(app.app).peekNextStartedActivity() != null }
        assertTrue(app.koin<Session>().isLoggedIn())
        assertTrue(app.next() is MainActivity)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndKeepsTheScreen() {
        val signIn = openSignIn()
        signIn.fill(CaptureRule.EMAIL, "not-the-password")
        signIn.findViewById<View>(R.id.btnCta).performClick()
        app.settle()

        assertEquals(signIn.getString(R.string.email_password_incorrect), ShadowToast.getTextOfLatestToast())
        assertFalse(app.koin<Session>().isLoggedIn())
        // With nothing queued to start, the failed sign-in has left the user on this screen.
        assertNull(shadowOf(app.app).peekNextStartedActivity())
        assertTrue(signIn.findViewById<View>(R.id.btnCta).isEnabled)
    }

    @Test
    fun buttonNeedsAValidEmailAndAPassword() {
        val signIn = openSignIn()
        val button = signIn.findViewById<View>(R.id.btnCta)

        // An address whose domain has no top-level part keeps the button disabled, as does an
        // empty password; both valid enable it.
        signIn.fill("ana@brightlens", CaptureRule.PASSWORD)
        assertFalse(button.isEnabled)
        signIn.fill(CaptureRule.EMAIL, "")
        assertFalse(button.isEnabled)
        signIn.fill(CaptureRule.EMAIL, CaptureRule.PASSWORD)
        assertTrue(button.isEnabled)
    }
}
