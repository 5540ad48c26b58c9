/*
 * Splash screen that waits one second and then opens the main screen if the session is logged in,
 * or the welcome screen otherwise, with no transition animation. The delayed task is posted on an
 * injected Handler in onCreate and removed in onDestroy, so it cannot start a screen after the
 * launcher is gone.
 */
package io.selronix.capture.startup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import io.selronix.capture.R
import io.selronix.capture.activities.login.WelcomeActivity
import org.koin.android.ext.android.inject

class LauncherActivity : AppCompatActivity() {

    private val handler: Handler by inject()
    private val session: Session by inject()
    private val startTask = Runnable {
        // Skips navigation if the activity is already closing when the delay ends.
        if (!isDestroyed && !isFinishing) {
            startActivity(
                if (session.isLoggedIn()) Intent(this, MainActivity::class.java)
                else Intent(this, WelcomeActivity::class.java),
                ActivityOptionsCompat.makeCustomAnimation(this, R.anim.no_animation, R.anim.no_animation).toBundle()
            )
            // Finishing drops the launcher from the back stack, so Back cannot return to it.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_Launcher)
        super.onCreate(savedInstanceState)
        handler.postDelayed(startTask, 1000L)
    }

    override fun onDestroy() {
        handler.removeCallbacks(startTask)
        super.onDestroy()
    }
}
