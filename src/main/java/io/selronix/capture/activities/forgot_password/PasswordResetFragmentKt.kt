@file:JvmName("PasswordResetFragmentKt")

package io.selronix.capture.activities.forgot_password

/**
 * Top-level constant; Java code reaches it through PasswordResetFragmentKt.
 */
const val TOKEN = "TOKEN"
