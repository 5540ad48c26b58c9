/*
 * Shows the confirmation screen after a reset email is sent, and its button offers the installed
 * email apps in a chooser. The toolbar close button cancels the hosting activity.
 */
package io.selronix.capture.activities.forgot_password

import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.common.BaseArgsHolder
import io.selronix.capture.hideKeyboard
import kotlinx.android.synthetic.main.reset_sent_fragment.view.*

class ResetSentFragment : BaseFragment<BaseArgsHolder>() {
    override val layoutId: Int = R.layout.reset_sent_fragment

    override fun onViewCreated(savedInstanceState: Bundle?) {
        setupToolbar()
        requireView().btnCta.setOnClickListener {
            openEmailClient()
        }
    }

    // Finds the activities that handle a mailto VIEW intent and keeps only apps that have a launch
    // intent. The first app's launch intent becomes the chooser's main target, and the rest are
    // added as labelled initial intents. For example, with three apps, one is the target and two
    // are extras. Each choice opens the app's launcher screen rather than a compose view. If no
    // apps are found, nothing happens.
    private fun openEmailClient() {
        // A fragment that is not attached has no context, and the click is then ignored.
        val pm = context?.packageManager ?: return
        val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"))
        // Only apps that can be launched are offered.
        val resInfo = pm.queryIntentActivities(emailIntent, 0)
            .filter { pm.getLaunchIntentForPackage(it.activityInfo.packageName) != null }
        if (resInfo.size > 0) {
            val first = resInfo[0]
            val intent = pm.getLaunchIntentForPackage(first.activityInfo.packageName)
            val chooserIntent = Intent.createChooser(intent, "Select an email client")
            val emailAppList = ArrayList<LabeledIntent>()

            if (resInfo.size > 1) {
                // offer the remaining email apps as extra choices
                for (i in 1 until resInfo.size) {
                    val info = resInfo[i]
                    // This holds the package name, which serves as the LabeledIntent's source
                    // package and as the key for its launch intent.
                    val componentName = info.activityInfo.packageName
                    val launchIntent = pm.getLaunchIntentForPackage(componentName)
                    emailAppList.add(
                        LabeledIntent(
                            launchIntent,
                            componentName,
                            info.loadLabel(pm),
                            info.icon
                        )
                    )
                }

                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    emailAppList.toTypedArray()
                )
            }
            startActivity(chooserIntent)
        }
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setupToolbar(this, R.drawable.ic_action_close)
        }
        requireView().toolbarTitle.setText(R.string.forgot_password)
    }

    override fun doEndingActions() {
        hideKeyboard()
    }

    // The close action does nothing if baseActivity is null.
    override fun onNavigationClick() {
        baseActivity?.cancel()
    }
}
