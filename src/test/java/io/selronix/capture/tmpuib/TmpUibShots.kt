package io.selronix.capture.tmpuib

import android.view.View
import android.widget.EditText
import io.selronix.capture.BaseActivity
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

// temporary (ui-base helper): screenshots of the ui-base screens; deleted after use
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmpUibShots {
    @get:Rule val app = CaptureRule()

    @Test fun shots() {
        val d = "/tmp/uib-shots"
        val welcome = app.launch(); app.screenshot(welcome, File("$d/1-welcome.png"))
        welcome.findViewById<View>(R.id.btnCta).performClick()
        val signIn = app.next(); app.idle(); app.screenshot(signIn, File("$d/2-signin-empty.png"))
        signIn.findViewById<EditText>(R.id.etEmail).setText(CaptureRule.EMAIL)
        signIn.findViewById<EditText>(R.id.etPassword).setText("x"); app.idle()
        app.screenshot(signIn, File("$d/3-signin-filled.png"))
        signIn.findViewById<View>(R.id.btnForgotPassword).performClick()
        val forgot = app.next(); app.screenshot(forgot, File("$d/4-forgot.png"))
        forgot.findViewById<EditText>(R.id.etEmail).setText(CaptureRule.EMAIL)
        forgot.findViewById<View>(R.id.btnCta).performClick(); app.settle(); app.idle()
        app.screenshot(forgot, File("$d/5-sent.png"))
        app.signIn()
        val main = app.launch(); app.settle()
        main.findViewById<View>(R.id.tabAccount).performClick(); app.idle()
        app.screenshot(main, File("$d/6-account.png"))
        main.findViewById<View>(R.id.btnAccountInfo).performClick(); app.idle(); app.settle(); app.idle()
        app.screenshot(main, File("$d/7-account-info.png"))
        println("FRAG " + (main as BaseActivity<*>).currentFragment)
    }
}
