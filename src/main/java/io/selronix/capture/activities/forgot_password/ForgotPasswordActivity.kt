/*
 * Shows the forgot-password flow and, when opened from a link whose path is
 * forgot-password/<token>, goes straight to the reset screen with that token. Both onCreate and
 * onNewIntent pass the intent to handleIntent. When handleIntent fails, onCreate shows the email
 * form, but only on a first start.
 */
package io.selronix.capture.activities.forgot_password

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import io.selronix.capture.BaseActivity
import io.selronix.capture.R
import io.selronix.capture.common.ArgsHolder

const val ACTION_HANDLED = "ACTION_HANDLED"

class ForgotPasswordActivity : BaseActivity<ArgsHolder>() {

  /**
   * For example, a path /forgot-password/abc gives "abc". A different first segment, fewer than
   * two segments or an empty second segment gives null.
   */
  fun tokenFromUri(uri: Uri): String? {

    val path = uri.pathSegments
    if (path.size < 2)
      return null

    if (path[0] != "forgot-password")
      return null

    return path[1].takeIf { it.isNotEmpty() }
  }

  fun handleIntent(intent: Intent?, animated: Boolean): Boolean {
    if (intent == null)
      return false

    if (intent.getBooleanExtra(ACTION_HANDLED, false))
      return false

    if (intent.action == null)
      return false

    // the flag is set before the link is parsed, so even a link without a token counts as handled
    // if the same intent is seen again.
    intent.putExtra(ACTION_HANDLED, true)

    val data = intent.data ?: return false
    val token = tokenFromUri(data) ?: return false

    val resetFrag = PasswordResetFragment()
    resetFrag.arguments = PasswordResetArgs(token).data

    // a running activity slides to the reset screen, a fresh one starts with it
    if (animated)
      navigate(resetFrag, R.anim.view_slide_left_out, R.anim.view_slide_right_out)
    else
      setRootFragment(resetFrag)

    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    // if the intent was handled, the reset screen is already the root
    val handled = handleIntent(intent, animated = false)
    if (handled) return

    if (savedInstanceState == null)
      setRootFragment(ForgotPasswordFragment())
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    handleIntent(intent, animated = true)
  }
}
