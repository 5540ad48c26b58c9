/*
 * Robolectric tests of the reset screen reached from a forgot-password link. open resolves the
 * link through the package manager, so the manifest's intent filter decides which activity
 * receives it, and then builds that activity with the link. Tokens come from the server after
 * UserAPI.resetPassword, or are made up when the test wants the server to refuse them. enter types
 * both password fields and idles the looper, so the button's enabled state is current when read.
 */
package io.selronix.capture.activities.forgot_password

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import io.selronix.capture.repo.UserAPI
import io.selronix.capture.startup.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {

    @get:Rule
    val app = CaptureRule()

    private fun link(token: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service.example/forgot-password/$token"))

    /** Opens the link as the system does: the activity the manifest's intent filter names. */
    private fun open(link: Intent): ForgotPasswordActivity {
        // The !! makes the test fail at once when no activity declares a filter for this URL.
        val target = app.app.packageManager.resolveActivity(link, 0)!!.activityInfo
        link.setClassName(target.packageName, target.name)
        return Robolectric.buildActivity(ForgotPasswordActivity::class.java, link).setup().get()
    }

    private fun ForgotPasswordActivity.enter(password1: String, password2: String) {
        findViewById<EditText>(R.id.etPassword1).setText(password1)
        findViewById<EditText>(R.id.etPassword2).setText(password2)
        app.idle()
    }

    @Test
    fun resetLinkSetsTheNewPassword() {
        app.koin<UserAPI>().resetPassword(CaptureRule.EMAIL)
        app.settle()
        val reset = open(link(app.server.resetToken(CaptureRule.EMAIL)!!))
        assertTrue(reset.currentFragment is PasswordResetFragment)

        reset.enter("Lens-Cap-77", "Lens-Cap-77")
        val button = reset.findViewById<View>(R.id.btnCta)
        // The click and both checks stay inside the block. Once it closes, settle() lets the
        // answer arrive, and the toast and finishing follow.
        synchronized(app.server) { // the stand-in answers only after this block: the request is in flight
            button.performClick()
            app.idle()
            assertFalse(button.isEnabled)
            assertEquals(View.VISIBLE, reset.findViewById<View>(R.id.progressBar).visibility)
        }
        app.settle()

        assertEquals("Password successfully updated!", ShadowToast.getTextOfLatestToast())
        assertTrue(reset.isFinishing)
        // Signing in with the new password proves the server stored it, not only that the screen
        // reported success.
        app.signIn(CaptureRule.EMAIL, "Lens-Cap-77")
        assertTrue(app.koin<Session>().isLoggedIn())
    }

    @Test
    fun passwordsMustMatchAndAnExpiredLinkSaysSo() {
        // The server never issued this token and answers with the expired-token error. The screen
        // stays open and the button is enabled again for another try.
        val reset = open(link("expired-token"))
        val button = reset.findViewById<View>(R.id.btnCta)
        // Passwords differing in their last character keep the button disabled; once they match,
        // it enables.
        reset.enter("Lens-Cap-77", "Lens-Cap-78")
        assertFalse(button.isEnabled)
        reset.enter("Lens-Cap-77", "Lens-Cap-77")
        assertTrue(button.isEnabled)

        button.performClick()
        app.settle()

        assertEquals(reset.getString(R.string.token_expired), ShadowToast.getTextOfLatestToast())
        assertFalse(reset.isFinishing)
        assertTrue(button.isEnabled)
    }

    @Test
    fun linkOpenedWhileTheRequestScreenRunsShowsTheResetScreen() {
        val controller = Robolectric.buildActivity(
            ForgotPasswordActivity::class.java, Intent(app.app, ForgotPasswordActivity::class.java)
        ).setup()
        assertTrue(controller.get().currentFragment is ForgotPasswordFragment)

        // newIntent hands the link to the activity already running. The reset screen is shown over
        // the request screen, so back returns to the request screen instead of closing the
        // activity.
        controller.newIntent(link("a-token"))
        app.idle()

        assertTrue(controller.get().currentFragment is PasswordResetFragment)
        controller.get().onBackPressed()
        assertTrue(controller.get().currentFragment is ForgotPasswordFragment)
    }
}
