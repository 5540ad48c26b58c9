/*
 * Wires the account tab's one button to BaseFragment.navigateNext, which receives a new
 * AccountInfoFragment on each click.
 */
package io.selronix.capture.activities.account

import android.os.Bundle
import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.common.BaseArgsHolder
import kotlinx.android.synthetic.main.account_fragment.view.*

/**
 * The home screen's account tab: leads to the account information screen.
 */
class AccountFragment : BaseFragment<BaseArgsHolder>() {
    override val layoutId: Int = R.layout.account_fragment

    override fun onViewCreated(savedInstanceState: Bundle?) {
        // The synthetic btnAccountInfo lookup runs on requireView(), which throws if the fragment
        // has no view at this point.
        requireView().btnAccountInfo.setOnClickListener {
            navigateNext(AccountInfoFragment())
        }
    }
}
