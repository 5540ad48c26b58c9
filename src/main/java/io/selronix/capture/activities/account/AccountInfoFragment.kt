/*
 * Shows an editable account form of first name, last name and email, filled from the view model's
 * user data and saved back through the view model when the action button is tapped. onViewCreated
 * sets up the toolbar, attaches one shared text watcher to the three fields, then subscribes to
 * the view model and only after that triggers the load. The user and network-state observers and
 * every keystroke all call refreshCta, so the button stays enabled only when nothing is loading,
 * all fields are filled and at least one differs from the loaded user.
 */
package io.selronix.capture.activities.account

import android.os.Bundle
import android.widget.EditText
import android.widget.ScrollView

import androidx.appcompat.widget.Toolbar

import com.google.android.material.appbar.AppBarLayout

import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.common.ArgsHolder
import io.selronix.capture.hideKeyboard
import io.selronix.capture.networking.Status
import io.selronix.capture.startup.OldUser
import io.selronix.capture.uihelpers.afterTextChanged
import io.selronix.capture.uihelpers.setupAppBarOnScrollAnimation

import kotlinx.android.synthetic.main.account_info_fragment.view.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class AccountInfoFragment : BaseFragment<ArgsHolder>(), ArgsHolder {
    override val layoutId: Int = R.layout.account_info_fragment
    private val viewModel: AccountInfoViewModel by viewModel()
    /**
     * A single watcher shared by all three fields, so an edit in any of them re-evaluates the
     * button.
     */
    private val textWatcher = afterTextChanged { refreshCta() }
    /**
     * A missing user or null field counts as empty text, so with no user loaded any non-empty
     * field counts as a change.
     */
    private fun checkUpdate(): Boolean {
        val first = view!!.firstNameField.text.toString()
        val last = view!!.lastNameField.text.toString()
        val email = view!!.emailField.text.toString()
        val user = viewModel.user.value
        val initFirst = user?.firstName ?: ""
        val initLast = user?.lastName ?: ""
        val initEmail = user?.email ?: ""
        return (first != initFirst
                || last != initLast
                || email != initEmail)
    }

    /**
     * Whitespace-only text counts as empty, so "  " in any field keeps the button disabled.
     */
    private fun fieldsCompleted(): Boolean {
        return !(view!!.firstNameField.text.isNullOrBlank() || view!!.lastNameField.text.isNullOrBlank() || view!!.emailField.text.isNullOrBlank())
    }

    /**
     * Blank text becomes "", and other text is returned untrimmed, so " Ann " is sent as " Ann ".
     */
    private fun EditText.fromField(): String {
        val text = text
        return if (text.isNullOrBlank()) "" else text.toString()
    }

    /**
     * The loading check comes first, so no save can start while a request is running.
     */
    private fun refreshCta() {
        view!!.btnCta.isEnabled = run{
            val refreshing = viewModel.isRefreshing
            !refreshing && fieldsCompleted() && checkUpdate()
        }
    }

    private fun setupSettingsList() {
        view!!.apply {
            firstNameField.addTextChangedListener(textWatcher)
            lastNameField.addTextChangedListener(textWatcher)
            emailField.addTextChangedListener(textWatcher)
        }
    }

    private fun setupToolbar() {

        val toolbar: Toolbar = view!!.toolbar as Toolbar
        setupToolbar(toolbar, R.drawable.ic_action_back)
        val scrollView = view!!.scrollView as ScrollView
        setupAppBarOnScrollAnimation(
            scrollView,
            view!!.appBarLayout as AppBarLayout
        )

        view!!.toolbarTitle.setText(R.string.account_information)
    }

    private fun subscribeOnViewModels() {
        // Runs on each emitted user, including one returned by an update, so the fields follow the
        // latest server copy.
        viewModel.user.observe(this.viewLifecycleOwner) {
            it?.let { oldUser: OldUser ->
                view!!.firstNameField.updateIfNotEqual(oldUser.firstName)
                view!!.lastNameField.updateIfNotEqual(oldUser.lastName)
                view!!.emailField.updateIfNotEqual(oldUser.email)
            }
            // The reference values for checkUpdate just changed, so the button state must be
            // recomputed even if no field was rewritten.
            refreshCta()
        }
        // A failure is reported only when it carries a message; without one the button is just
        // re-enabled.
        viewModel.networkState.observe(this.viewLifecycleOwner, {
            setRefreshing(it?.status == Status.RUNNING)
            if (it?.status == Status.FAILED && it.msg != null) {
                handleFailure(it.code, it.msg, it.errorMsg)
            }
            refreshCta()
        })
        // Called after both observers are registered so the first result reaches them.
        viewModel.refresh()
    }

    /**
     * Skipping setText when the text already matches avoids firing the shared watcher and
     * resetting the cursor.
     */
    private fun EditText.updateIfNotEqual(value: String?) {
        if ((value ?: "") != text.toString()) {
            setText(value ?: "")
        }
    }

    override fun doEndingActions() {
        super.doEndingActions()
        hideKeyboard()
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        setupToolbar()
        setupSettingsList()
        viewModel.apply {
            subscribeOnViewModels()
        }
        // Sends the current field values; the response arrives through the same user and
        // networkState observers.
        view!!.btnCta.setOnClickListener {

            this.viewModel.update(
                firstName = view!!.firstNameField.fromField(),
                lastName = view!!.lastNameField.fromField(),
                email = view!!.emailField.fromField()
            )
            hideKeyboard()
        }
    }

}
