/*
 * Hosts screen fragments in the my_nav_host_fragment container and drives navigation among them,
 * and registers itself as the application's current activity while resumed. Back presses and popTo
 * first let the visible BaseFragment veto the move. They then pop the fragment back stack, or
 * finish through cancel when the stack is empty. The navigate overloads push replacements onto the
 * back stack. setRootFragment installs a fragment with no back stack entry, so backing out of it
 * finishes the activity.
 */
package io.selronix.capture

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.selronix.capture.common.ArgsHolder
import io.selronix.capture.startup.CaptureApp

abstract class BaseActivity<T : ArgsHolder> : AppCompatActivity(), ArgsHolder {

  protected val TAG = this::class.simpleName

  /**
   * Resolved lazily in onResume; it stays null if the application object is not a CaptureApp, and
   * registration is then skipped.
   */
  protected var captureApp: CaptureApp? = null

  val currentFragment: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)

  /**
   * Falls back to a new empty Bundle when the activity has no extras, so callers never see null.
   */
  override val data: Bundle
    get() = intent?.extras ?: Bundle()

  open fun cancel() {
    finishAfterTransition()
    if (overridesAnimation()) {
      overridePendingTransition(enterAnim, exitAnim)
    }
  }

  override fun onBackPressed() {
    val fragment = currentFragment
    // A BaseFragment that returns false consumes the press and nothing is popped; any other
    // fragment, or none at all, lets the press through.
    val isGoingBack = if (fragment is BaseFragment<*>) {
      fragment.onBackPressed()
    } else {
      true
    }
    if (isGoingBack) {
      if (supportFragmentManager.backStackEntryCount > 0) {
        supportFragmentManager.popBackStackImmediate()
      } else {
        cancel()
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Clears only its own registration, so a newer activity that has already resumed is not unset
    // by this one's late pause or destroy.
    if (captureApp?.currentActivity == this) {
      captureApp?.currentActivity = null
    }
  }

  override fun onPause() {
    super.onPause()
    if (captureApp?.currentActivity == this) {
      captureApp?.currentActivity = null
    }
  }

  override fun onResume() {
    super.onResume()

    if (captureApp == null) {
      captureApp = applicationContext as? CaptureApp
    }
    captureApp?.currentActivity = this
  }

  fun popTo(tag: String) {
    val fragment = currentFragment
    val isGoingBack = if (fragment is BaseFragment<*>) {
      fragment.onBackPressed()
    } else {
      true
    }
    if (isGoingBack) {
      if (supportFragmentManager.backStackEntryCount > 0) {
        // The inclusive pop removes the entry named tag and every entry above it. Entries are
        // named after the fragment that navigated away, so if A opened B and B opened C, popping
        // "A" shows A again.
        supportFragmentManager.popBackStackImmediate(
            tag,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
      } else {
        cancel()
      }
    }
  }

  fun navigate(
      fragment: BaseFragment<*>,
      enter: Int = R.anim.no_animation,
      exit: Int = R.anim.no_animation,
      popEnter: Int = R.anim.no_animation,
      popExit: Int = R.anim.no_animation
  ) {
    supportFragmentManager
        .beginTransaction()
        .setCustomAnimations(enter, exit, popEnter, popExit)
        .replace(
            R.id.my_nav_host_fragment,
            fragment
        )
        .addToBackStack(null)
        .commit()
  }

  fun navigate(
      fragment: BaseFragment<*>,
      tag: String?,
      enter: Int = R.anim.no_animation,
      exit: Int = R.anim.no_animation,
      popEnter: Int = R.anim.no_animation,
      popExit: Int = R.anim.no_animation
  ) {
    supportFragmentManager
        .beginTransaction()
        .setCustomAnimations(enter, exit, popEnter, popExit)
        .replace(
            R.id.my_nav_host_fragment,
            fragment
        )
        .addToBackStack(tag)
        .commit()
  }

  fun <T : BaseFragment<*>> setRootFragment(fragment: T) {
    supportFragmentManager.beginTransaction()
        .replace(
            R.id.my_nav_host_fragment,
            fragment
        )
        .commitNow()
  }

  fun showErrorMessage(errorCode: Int) {
    Toast.makeText(this, errorCode, Toast.LENGTH_LONG)
        .show()
  }

  fun showErrorMessage(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG)
        .show()
  }
}
