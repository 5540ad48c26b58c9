/*
 * Hosts a two-tab screen whose body frame shows either the job selection fragment or the account
 * fragment as a child fragment. onViewCreated reuses child fragments already registered under
 * their tags, or creates new ones, then wires both tab labels and opens the tab stored in the
 * arguments. Each tab change updates the selected state of the labels, records the tab id in the
 * arguments and replaces the body with an animated transaction.
 */
package io.selronix.capture.activities.jobs

import android.os.Bundle
import android.widget.TextView

import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.activities.account.AccountFragment
import io.selronix.capture.common.BaseArgsHolder

class MainFragment : BaseFragment<BaseArgsHolder>() {
    override val layoutId: Int
        get() = R.layout.main_fragment

    private lateinit var jobFragment: SelectJobFragment
    private lateinit var accountFragment: AccountFragment


    /**
     * Exactly one label ends up selected, because each is compared with the tapped id.
     */
    private fun onTabClicked(id: Int) {
        requireView().findViewById<TextView>(R.id.tabGallery).isSelected = (id == requireView().findViewById<TextView>(R.id.tabGallery).id)
        requireView().findViewById<TextView>(R.id.tabAccount).isSelected = (id == requireView().findViewById<TextView>(R.id.tabAccount).id)
        switchToTab(id)
    }

    private fun switchToTab(id: Int) {
        val (fragment, tag) = if (id == R.id.tabAccount) accountFragment to ACCOUNT else jobFragment to GALLERY
        // The id goes into the arguments so that a re-created view reopens the same tab; with no
        // arguments bundle nothing is stored, and the gallery tab is used next time.
        arguments?.putInt(SELECTED_TAB, id);

        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.replace_grow_fade_in, R.anim.replace_shrink_fade_out)
                .replace(R.id.bodyFrame, fragment, tag).commit()
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        // Looking up the tag first lets a fragment restored by the child manager be reused, so the
        // same tab does not get a second copy.
        jobFragment = childFragmentManager.findFragmentByTag(GALLERY) as SelectJobFragment? ?: SelectJobFragment()
        accountFragment = childFragmentManager.findFragmentByTag(ACCOUNT) as AccountFragment? ?: AccountFragment()

        requireView().findViewById<TextView>(R.id.tabGallery).setOnClickListener { onTabClicked(requireView().findViewById<TextView>(R.id.tabGallery).id) }
        requireView().findViewById<TextView>(R.id.tabAccount).setOnClickListener { onTabClicked(requireView().findViewById<TextView>(R.id.tabAccount).id) }
        // getInt yields 0 for a missing key, so 0 is read as no saved tab and the gallery tab is
        // used.
        val selectedTabId = arguments?.getInt(SELECTED_TAB).takeIf { it != 0 } ?: R.id.tabGallery
        onTabClicked(selectedTabId)
    }

    companion object {
        private const val GALLERY = "selectGallery"
        private const val ACCOUNT = "account";
        private const val SELECTED_TAB = "SELECTED_TAB"
    }
}
