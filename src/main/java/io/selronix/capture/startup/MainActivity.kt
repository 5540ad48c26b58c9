/*
 * Hosts the app's main screen. It inflates the main layout, installs a MainFragment as root on a
 * fresh start, and hands any pending Intercom push message to the Intercom client each time it
 * resumes.
 */
package io.selronix.capture.startup

import android.os.Bundle
import io.intercom.android.sdk.Intercom
import io.selronix.capture.BaseActivity
import io.selronix.capture.R
import io.selronix.capture.activities.jobs.MainFragment
import io.selronix.capture.activities.students.StudentsFragment
import io.selronix.capture.common.ArgsHolder
import java.lang.ref.WeakReference

class MainActivity : BaseActivity<ArgsHolder>() {

    var studentsFragment: WeakReference<StudentsFragment> = WeakReference(null)

    override fun cancel() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After recreation the framework restores the existing fragments, so adding a root again
        // would stack a second one.
        if (savedInstanceState == null) {
            val rootFragment = MainFragment()
            rootFragment.arguments = Bundle()
            setRootFragment(rootFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        Intercom.client().handlePushMessage()
    }
}
