/*
 * Robolectric tests of the password-reset request. Each test starts from the app's launch, walks
 * through welcome and sign-in to the request screen, and submits an address. It then checks the
 * screen that follows, the toast, and whether the server holds a reset token for that address. The
 * chooser test registers a mail app with the shadow package manager only after the reset is sent.
 * That way the chooser built from the next click can name that package.
 */
package io.selronix.capture.activities.forgot_password

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.EditText
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {

    @get:Rule
    val app = CaptureRule()

    /** Welcome → sign in → "forgot your password?" → the request screen. */
    private fun openForgotPassword(): ForgotPasswordActivity {
        app.launch().findViewById<View>(R.id.btnCta).performClick()
        app.next().findViewById<View>(R.id.btnForgotPassword).performClick()
        return app.next() as ForgotPasswordActivity
    }

    /**
     * Runs on the screen returned by openForgotPassword. The settle() after the click lets the
     * request finish, so the assertions that follow see the fragment or toast it produced.
     */
    private fun Activity.requestReset(email: String) {
        findViewById<EditText>(R.id.etEmail).setText(email)
        findViewById<View>(R.id.btnCta).performClick()
        app.settle()
    }

    /** An e-mail app on the device: it handles mailto: and has a launcher entry. */
    private fun installMailApp(pkg: String) {
        // The same ResolveInfo answers two queries. The mailto: view query marks pkg as a mail
        // handler, and the launcher query restricted to pkg gives it an entry to open.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Inbox" } }
        val pm = shadowOf(app.app.packageManager)
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:")), info)
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info)
    }

    @Test
    fun resetEmailIsSentThenTheMailAppChooserOpens() {
        val forgot = openForgotPassword()
        forgot.requestReset(CaptureRule.EMAIL)

        assertTrue(forgot.currentFragment is ResetSentFragment)
        assertTrue(app.server.resetToken(CaptureRule.EMAIL) != null)

        installMailApp("com.example.mail")
        forgot.findViewById<View>(R.id.btnCta).performClick()
        // The chooser wraps the real target in EXTRA_INTENT, so the package is read from that
        // inner intent rather than from the chooser.
        val chooser = shadowOf(app.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("com.example.mail", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.`package`)
    }

    @Test
    fun unknownEmailShowsUserNotFound() {
        val forgot = openForgotPassword()
        forgot.requestReset("nobody@brightlens.example")

        assertEquals(forgot.getString(R.string.a_user_with_email_not_found), ShadowToast.getTextOfLatestToast())
        assertTrue(forgot.currentFragment is ForgotPasswordFragment)
        // A null token shows the server issued nothing for the unknown address; the toast alone
        // would not show that.
        assertNull(app.server.resetToken("nobody@brightlens.example"))
    }
}
