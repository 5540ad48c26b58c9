/*
 * Runs the sign-in form: it collects an email and password and passes them to SignInViewModel,
 * then reacts to what the view model reports back. The call-to-action button is enabled only while
 * the email passes TextUtil.emailIsValid, the password is non-empty and no request is loading. The
 * button state is recomputed on every text change and every network state. On a successful login,
 * MainActivity replaces the whole task. A failed request shows an error, with 401 mapped to an
 * incorrect-credentials message, and the request is then cleared.
 */
package io.selronix.capture.activities.login

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.TextWatcher
import androidx.core.app.ActivityOptionsCompat
import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.activities.forgot_password.ForgotPasswordActivity
import io.selronix.capture.common.Args
import io.selronix.capture.common.BaseArgsHolder
import io.selronix.capture.hideKeyboard
import io.selronix.capture.networking.Status
import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.startup.MainActivity
import io.selronix.capture.uihelpers.TextUtil
import io.selronix.capture.uihelpers.afterTextChanged
import io.selronix.capture.uihelpers.setupAppBarOnScrollAnimation
import kotlinx.android.synthetic.main.signin_fragment.*
import org.jetbrains.anko.internals.AnkoInternals
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SignInFragment : BaseFragment<BaseArgsHolder>() {

    override val layoutId: Int = R.layout.signin_fragment

    private val viewModel: SignInViewModel by viewModel()

    /**
     * Injected repository whose filtered-school LiveData is observed in subscribeOnViewModels.
     */
    private val hackToClear: JobsRepository by inject()

    /**
     * Shared by both input fields, so editing either one re-evaluates the button.
     */
    private val textWatcher: TextWatcher = afterTextChanged {
        refreshCta()
    }

    private fun refreshCta() {
        // Null text counts as length 0. For example, a valid email with an empty password leaves
        // the button disabled, and so does any input while isLoading() is true.
        btnCta.isEnabled =
            TextUtil.emailIsValid(etEmail.text?.toString()) && (etPassword.text?.length ?: 0) > 0 && !viewModel.isLoading()
    }

    private fun setupToolbar() {
        setupToolbar(toolbar, R.drawable.ic_action_close)
        setupAppBarOnScrollAnimation(scrollView, appBarLayout)
        toolbarTitle.setText(R.string.sign_in)
    }

    /**
     * A 401 becomes the localized incorrect email or password message; any other code falls back
     * to the base class wording.
     */
    override fun getServerError(message: String?, code: Int): String {
        return when (code) {
            401 -> {
                getString(R.string.email_password_incorrect)
            }
            else -> {
                super.getServerError(message, code)
            }
        }
    }

    private fun subscribeOnViewModels() {
        // Observed for the view's lifetime; the values are ignored
        hackToClear.getFilteredSimpleSchools().observe(viewLifecycleOwner, {})
        // A false value is ignored. A true value starts MainActivity with NEW_TASK and CLEAR_TASK,
        // so the sign-in screens are no longer behind it on back.
        viewModel.login.observe(viewLifecycleOwner, {
            if (it) {
                activity?.let { activity ->
                    activity.startActivity(AnkoInternals.createIntent(activity, MainActivity::class.java, arrayOf()).apply {
                        // The pop-enter and slide-right-out animation resources are handed to
                        // MainActivity through Args extras. The custom animation below covers the
                        // forward transition.
                        putExtras(Args(R.anim.nav_default_pop_enter_anim, R.anim.view_slide_right_out).data)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }, ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.view_slide_right_in, R.anim.nav_default_exit_anim).toBundle())
                }
            }
        })
        viewModel.networkState.observe(viewLifecycleOwner, {
            if (it.status == Status.FAILED) {
                if (it.code != 401) {
                    // Non-401 failures go to the shared handleFailure with the code and both
                    // messages.
                    handleFailure(it.code, it.msg, it.errorMsg)
                } else {
                    showErrorMessage(getString(R.string.email_password_incorrect))
                }
                // Clearing sets the request to null, which detaches the failed request's sources,
                // so later states come only from the next authenticate call.
                viewModel.clearRequest()
            }
            // This runs for every state, not only failures, so the progress indicator and the
            // button follow loading in both directions.
            setRefreshing(viewModel.isLoading())

            refreshCta()
        })
    }

    override fun doEndingActions() {
        hideKeyboard()
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        etEmail.addTextChangedListener(textWatcher)
        etPassword.addTextChangedListener(textWatcher)
        // The fields are read at click time. Hiding the keyboard afterwards keeps the progress and
        // error display visible.
        btnCta.setOnClickListener {
            viewModel.authenticate(etEmail.text.toString(), etPassword.text.toString())
            hideKeyboard()
        }
        btnForgotPassword.setOnClickListener {
            activity?.let { activity ->
                activity.startActivity(AnkoInternals.createIntent(activity, ForgotPasswordActivity::class.java, arrayOf()).apply {
                    putExtras(Args(R.anim.no_animation, R.anim.view_slide_bottom_out).data)
                }, ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.view_slide_bottom_in, R.anim.no_animation).toBundle())
            }
        }
        // The text listeners are attached before this call, so any prefilled text triggers
        // refreshCta through the watcher.
        autoSetLogin()

        refreshCta()
        setupToolbar()
        // Observers are attached last; the login and network LiveData are only evaluated once
        // something observes them.
        subscribeOnViewModels()
    }

    // Prefills test credentials in debuggable builds
    fun autoSetLogin() {
        // Without a context, for example when the fragment is detached, nothing is prefilled.
        context?.applicationInfo?.let { info ->
            val isDebuggable = 0 != info.flags and ApplicationInfo.FLAG_DEBUGGABLE
            if (isDebuggable) {
                etEmail.setText("tester+500@mail.example")
                etPassword.setText("PASSWORD_PLACEHOLDER")
            }
        }
    }
}
