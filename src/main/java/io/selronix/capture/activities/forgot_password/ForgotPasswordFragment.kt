/*
 * Email entry screen for requesting a password reset. Typing and every network state update
 * recompute whether the button is enabled, and the button asks the model to send the mail. State
 * updates also show failures, toggle the spinner and move on to ResetSentFragment on success.
 */
package io.selronix.capture.activities.forgot_password

import android.os.Bundle
import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.common.BaseArgsHolder
import io.selronix.capture.hideKeyboard
import io.selronix.capture.networking.LiveModelCallback
import io.selronix.capture.networking.Status
import io.selronix.capture.uihelpers.TextUtil
import io.selronix.capture.uihelpers.afterTextChanged
import io.selronix.capture.uihelpers.setupAppBarOnScrollAnimation
import kotlinx.android.synthetic.main.forgot_password_fragment.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ForgotPasswordFragment : BaseFragment<BaseArgsHolder>() {

  override val layoutId = R.layout.forgot_password_fragment

  private val viewModel: ForgotPasswordModel by viewModel()

  private val textWatcher = afterTextChanged {
    refreshCta()
  }

  private fun refreshCta() {
    requireView().apply {
      // the button is enabled only for a valid email while no request is loading, so a second tap
      // cannot start a parallel request.
      btnCta.isEnabled = TextUtil.emailIsValid(etEmail.text?.toString()) && !viewModel.isLoading()
    }
  }

  private fun setupToolbar() {
    val root = requireView()
    setupToolbar(root.toolbar, R.drawable.ic_action_close)
    setupAppBarOnScrollAnimation(root.scrollView, root.appBarLayout)
    root.toolbarTitle.setText(R.string.forgot_password)
  }

  private fun subscribeOnViewModels() {
    viewModel.networkState.observe(viewLifecycleOwner, { state ->
      if (state.status == Status.FAILED) {
        handleFailure(state.code, state.msg, state.errorMsg)
        // resetting the model's request detaches the failed call, so its state no longer feeds
        // this observer.
        viewModel.clearRequest()
      }

      setRefreshing(viewModel.isLoading())
      refreshCta()

      if (state.status == Status.SUCCESS)
        navigateNext(ResetSentFragment())
    })
  }

  override fun doEndingActions() {
    hideKeyboard()
  }

  override fun getServerError(errorMsg: String?, status: Int): String {
    // a not-found code from the server means no account uses that email, so a specific message
    // replaces the generic error.
    if (status == LiveModelCallback.CODE_NOT_FOUND)
      return getString(R.string.a_user_with_email_not_found)

    return super.getServerError(errorMsg, status)
  }

  override fun onViewCreated(savedInstanceState: Bundle?) {
    requireView().apply {
      etEmail.addTextChangedListener(textWatcher)
      btnCta.setOnClickListener {
        viewModel.sendResetEmail(etEmail.text.toString())
        hideKeyboard()
      }
    }

    // sets the button state before any text is typed.
    refreshCta()
    setupToolbar()
    subscribeOnViewModels()
  }
}
