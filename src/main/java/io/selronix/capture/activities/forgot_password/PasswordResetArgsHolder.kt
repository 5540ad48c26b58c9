/*
 * Reads the reset token from the args bundle, or an empty string if absent.
 */
package io.selronix.capture.activities.forgot_password

import io.selronix.capture.common.ArgsHolder

interface PasswordResetArgsHolder : ArgsHolder {
    fun getToken(): String {
        return data.getString("TOKEN", "")
    }
}
