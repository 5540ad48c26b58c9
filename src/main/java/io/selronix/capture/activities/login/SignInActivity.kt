/*
 * Hosts sign-in: it sets the activity_main layout and, on a fresh start, places SignInFragment as
 * BaseActivity's root fragment.
 */
package io.selronix.capture.activities.login

import android.os.Bundle
import io.selronix.capture.BaseActivity
import io.selronix.capture.R
import io.selronix.capture.common.ArgsHolder

class SignInActivity : BaseActivity<ArgsHolder>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The fragment is only added on first creation; it is restored otherwise
        if (savedInstanceState == null) {
            setRootFragment(SignInFragment())
        }
    }
}
