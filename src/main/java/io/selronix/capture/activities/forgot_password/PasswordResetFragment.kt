/*
 * Lets the user type a new password twice and submit it with the reset token from getToken(). The
 * submit button is enabled only when both fields are non-empty and equal and no request is
 * loading. A click disables the button, sends the password to PasswordResetModel and hides the
 * keyboard. The fragment then observes the model's networkState: a failure goes to handleFailure
 * and clears the request, every state refreshes the spinner and the button, and success shows a
 * message and closes the screen.
 */
package io.selronix.capture.activities.forgot_password

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.hideKeyboard
import io.selronix.capture.networking.LiveModelCallback
import io.selronix.capture.networking.Status
import io.selronix.capture.uihelpers.afterTextChanged
import io.selronix.capture.uihelpers.setupAppBarOnScrollAnimation
import kotlinx.android.synthetic.main.password_reset_fragment.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

const val TOKEN = "TOKEN"

/**
 *
 * Param [token] of the password reset token
 */
class PasswordResetFragment : BaseFragment<PasswordResetArgsHolder>(), PasswordResetArgsHolder {
    override val layoutId: Int = R.layout.password_reset_fragment

    private val viewModel by viewModel<PasswordResetModel>()

    private val textWatcher = afterTextChanged { refreshCta() }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        requireView().etPassword1.addTextChangedListener(textWatcher)
        requireView().etPassword2.addTextChangedListener(textWatcher)
        requireView().btnCta.setOnClickListener {
            // Disabled at once because the model posts the request asynchronously, so LOADING
            // reaches refreshCta only later; until then a second tap could send a duplicate
            // request.
            requireView().btnCta.isEnabled = false
            viewModel.updatePassword(requireView().etPassword1.text.toString(), getToken())
            hideKeyboard()
        }
        refreshCta()
        setupToolbar()
        subscribeOnViewModels()
    }

    private fun refreshCta() {
        // Enabled only for equal, non-empty texts while not loading: "abc" and "abc" enables it,
        // while "abc" and "abd", or either field empty, disables it.
        requireView().btnCta.isEnabled =
            if (requireView().etPassword1.text == null || requireView().etPassword2.text == null ||
                requireView().etPassword1.text.isNullOrEmpty() || requireView().etPassword2.text.isNullOrEmpty()
            ) {
                false
            } else {
                requireView().etPassword1.text.toString() == requireView().etPassword2.text.toString() && !viewModel.isLoading()
            }
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setupToolbar(this, R.drawable.ic_action_close)
        }
        setupAppBarOnScrollAnimation(requireView().scrollView, requireView().appBarLayout)
        requireView().toolbarTitle.setText(R.string.forgot_password)
    }

    override fun doEndingActions() {
        hideKeyboard()
    }

    override fun onNavigationClick() {
        baseActivity?.cancel()
    }

    /**
     * A not-found code from the reset call is shown as an expired-token message; every other code
     * falls through to the base mapping.
     */
    override fun getServerError(errorMsg: String?, errorCode: Int): String {
        return when (errorCode) {
            LiveModelCallback.CODE_NOT_FOUND ->
                getString(R.string.token_expired)
            else -> super.getServerError(errorMsg, errorCode)
        }
    }

    private fun subscribeOnViewModels() {
        viewModel.networkState.observe(viewLifecycleOwner, Observer {
            if (it.status == Status.FAILED) {
                handleFailure(it.code, it.msg, it.errorMsg)
                // Clearing detaches the failed request, so it no longer drives networkState and
                // the user can retry.
                viewModel.clearRequest()
            }
            // Runs on every state change, so the spinner and the button follow LOADING as it
            // starts and ends.
            setRefreshing(viewModel.isLoading())
            refreshCta()
            if (it.status == Status.SUCCESS) {
                showMessage("Password successfully updated!")
                // Success leaves through the same cancel path as the toolbar close button.
                onNavigationClick()
            }
        })
    }
}
