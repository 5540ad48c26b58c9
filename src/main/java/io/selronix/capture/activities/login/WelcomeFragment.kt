/*
 * Shows the welcome screen, whose single call-to-action opens SignInActivity. The new activity
 * slides in from the bottom while this one stays in place. The reverse animations travel in the
 * Args extras.
 */
package io.selronix.capture.activities.login

import android.os.Bundle
import androidx.core.app.ActivityOptionsCompat
import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.common.Args
import io.selronix.capture.common.BaseArgsHolder
import kotlinx.android.synthetic.main.welcome_fragment.*
import org.jetbrains.anko.internals.AnkoInternals

class WelcomeFragment : BaseFragment<BaseArgsHolder>() {

    override val layoutId: Int = R.layout.welcome_fragment

    override fun onViewCreated(savedInstanceState: Bundle?) {
        // The click does nothing when the fragment has no activity.
        btnCta.setOnClickListener {
            activity?.let { activity ->
                activity.startActivity(AnkoInternals.createIntent(activity, SignInActivity::class.java, arrayOf()).apply {
                    putExtras(Args(R.anim.no_animation, R.anim.view_slide_bottom_out).data)
                }, ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.view_slide_bottom_in, R.anim.no_animation).toBundle())
            }
        }
    }
}
