/*
 * Holds the email and password pair that SignInViewModel queues for authentication.
 */
package io.selronix.capture.activities.login

internal data class Credentials(val email: String, val password: String)
