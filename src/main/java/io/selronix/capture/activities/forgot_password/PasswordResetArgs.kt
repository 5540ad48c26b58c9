/*
 * Packs a reset token and optional enter and exit animation ids into a Bundle under fixed keys;
 * both animations default to 0.
 */
package io.selronix.capture.activities.forgot_password

import android.os.Bundle

class PasswordResetArgs private constructor(override val data: Bundle) : PasswordResetArgsHolder {

    constructor(token: String, enterAnim: Int = 0, exitAnim: Int = 0) : this(
        Bundle().apply {
            putString("TOKEN", token)
            putInt("ENTER_ANIM", enterAnim)
            putInt("EXIT_ANIM", exitAnim)
        }
    )

}
