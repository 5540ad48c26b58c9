/*
 * Registers Koin factories that build each screen's view model, with constructor dependencies
 * resolved from the container by their parameter types. Some entries also take values the caller
 * must supply at request time. It also defines three string constants.
 */
package io.selronix.capture.startup.di

import io.selronix.capture.activities.account.AccountInfoViewModel
import io.selronix.capture.activities.capture.StudentInfoViewModel
import io.selronix.capture.activities.forgot_password.ForgotPasswordModel
import io.selronix.capture.activities.forgot_password.PasswordResetModel
import io.selronix.capture.activities.jobs.SelectJobViewModel
import io.selronix.capture.activities.login.SignInViewModel
import io.selronix.capture.activities.students.AddStudentViewModel
import io.selronix.capture.activities.students.StudentsViewModel
import io.selronix.capture.activities.students.filter.FilterViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

const val FILTER = "filter"
const val CANCELED_STATE = "canceledState"
const val OPTION = "option"

/**
 * Each get() resolves by its expected parameter type, so a missing definition fails when that view
 * model is first requested, not when the module loads.
 */
val viewModelModule = module {

    viewModel { SignInViewModel(get(), get(), get()) }

    viewModel { ForgotPasswordModel(get(), get(), get()) }

    viewModel { PasswordResetModel(get(), get(), get()) }

    viewModel { SelectJobViewModel(get(), get(), get(), get()) }

    // The destructured value must be passed through parametersOf when the view model is requested,
    // or creation throws.
    viewModel { (state: String) ->
        StudentsViewModel(
            state,
            get(),
            get(),
            get()
        )
    }

    viewModel { (filter: String) ->
        FilterViewModel(
            filter,
            get(),
            get()
        )
    }

    viewModel { (jobId: String) ->

        AddStudentViewModel(
            jobId,
            get(),
            get(),
            get()
        )
    }

    viewModel { AccountInfoViewModel(get(), get()) }

    // Both parameters are Strings matched by position, so swapping id and cls at the call site
    // still compiles but passes the wrong values.
    viewModel { (id: String, cls: String) ->
        StudentInfoViewModel(
            id,
            cls,
            get(),
            get(),
            get(),
            get()
        )
    }
}
