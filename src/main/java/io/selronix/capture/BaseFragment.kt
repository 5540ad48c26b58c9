/*
 * Gives hosted screens a shared lifecycle, toolbar helpers, error reporting and navigation through
 * the owning BaseActivity. The view is inflated from layoutId, and the abstract one-argument
 * onViewCreated runs from onActivityCreated; after that the toolbar helpers can find their ids in
 * view. Forward moves push a back stack entry named after the calling fragment's TAG, so popTo can
 * return to it. onCreateAnimation lifts sliding screens above their neighbours during those
 * transitions. Two fragment extensions at the end resolve a listener from the host or parent and
 * hide the soft keyboard.
 */
package io.selronix.capture

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.google.android.material.appbar.AppBarLayout
import io.selronix.capture.common.Args
import io.selronix.capture.common.BaseArgsHolder
import io.selronix.capture.uihelpers.FlyingToolbarHolder
import io.selronix.capture.uihelpers.ScrollViewObserver
import io.selronix.capture.uihelpers.ToolbarScrollHelper
import io.selronix.capture.uihelpers.newDefaultObserver
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Base for screens hosted in my_nav_host_fragment. The layout from layoutId is expected to
 * contain the toolbar ids used by the helpers below.
 */
abstract class BaseFragment<T : BaseArgsHolder> : Fragment(),
    FlyingToolbarHolder,
    BaseArgsHolder {
  companion object {
    /**
     * Drawable ids meant for the navigationIcon argument of setupToolbar.
     */
    const val NAVIGATION_UP_BACK = R.drawable.ic_action_back
    const val NAVIGATION_UP_BACK_WHITE = R.drawable.ic_action_back_white
    const val NAVIGATION_UP_CLOSE = R.drawable.ic_action_close
  }

  final override var toolbarScrollHelper: ToolbarScrollHelper? = null

  protected val TAG = this::class.simpleName

  final override val scrollChangeListener: ScrollViewObserver = newDefaultObserver()

  protected val baseActivity: BaseActivity<*>?
    get() = activity as? BaseActivity<*>

  /**
   * The arguments bundle, or a new empty Bundle on each access when none were set, so writes to
   * that fallback are lost.
   */
  override val data: Bundle
    get() = arguments?: Bundle()

  open fun getServerError(
      message: String?,
      code: Int
  ): String = context?.let { context ->
    getServerError(
        context,
        message,
        code
    )
  } ?: ""

  protected fun handleFailure(
      code: Int,
      localMessage: String?,
      serverMessage: String?
  ) {
    // Example: code 0 with localMessage "No network" shows that text. Code 0 with a null
    // localMessage, and code 500, both go to getServerError with the server message. Code 401
    // always shows the session text, whatever the messages are.
    val error = when {
      code == 0 && localMessage != null -> localMessage
      code == 401 -> "Your session has expired. Please login to continue."
      else -> getServerError(
          serverMessage,
          code
      )
    }
    showErrorMessage(error)
  }

  abstract val layoutId: Int

  /**
   * The default up action behaves like the back button, so onBackPressed vetoes apply here too.
   */
  protected open fun onNavigationClick() {
    baseActivity?.onBackPressed()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Runs subclass setup once both the view and the host activity exist. This is the one-argument
    // abstract overload, not Fragment's own onViewCreated(View, Bundle).
    onViewCreated(savedInstanceState)
  }

  /**
   * Called by BaseActivity before it pops; returning false keeps this screen and stops the pop or
   * cancel.
   */
  open fun onBackPressed(): Boolean {
    doEndingActions()
    return true
  }

  protected open fun doEndingActions() {

  }

  override fun onCreateAnimation(
      transit: Int,
      enter: Boolean,
      nextAnim: Int
  ): Animation? = when {
    // While a parent fragment is being removed or is not resumed, child fragments get no_animation
    // so they stay still with the parent. With no parent, both checks are false and the nextAnim
    // branch decides.
    parentFragment?.isRemoving == true -> AnimationUtils.loadAnimation(
        context,
        R.anim.no_animation
    )
    parentFragment?.isResumed == false -> AnimationUtils.loadAnimation(
        context,
        R.anim.no_animation
    )
    else -> when (nextAnim) {
      R.anim.view_slide_bottom_in,
      R.anim.view_slide_bottom_out,
      R.anim.view_slide_right_in,
      R.anim.view_slide_right_out ->
        AnimationUtils
            .loadAnimation(
                context,
                nextAnim
            )
            .apply {
              // Lifts the view above its siblings while the slide runs, then restores its elevation
              setAnimationListener(object : Animation.AnimationListener {
                // Captures the view when the animation is created, before it starts.
                private val view = this@BaseFragment.view
                private var startZ: Float = 0f

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                  // Restores the saved elevation 100 ms after the end, so the raised view stays on
                  // top for a moment after the slide.
                  view?.postDelayed(
                      {
                        ViewCompat.setTranslationZ(
                            view,
                            startZ
                        )
                      },
                      100
                  )
                }

                override fun onAnimationStart(animation: Animation) {
                  view?.let { v ->
                    startZ = ViewCompat.getTranslationZ(v)
                    // Raises the view by the view_padding dimension and keeps the previous
                    // translationZ for onAnimationEnd.
                    ViewCompat.setTranslationZ(v, v.context.resources.getDimension(R.dimen.view_padding))
                  }
                }
              })
            }
      else -> {
        // Any other animation id gets no listener; null hands the choice back to the fragment
        // framework.
        null
      }
    }
  }


  /**
   * The close animations travel to the next activity as Args extras. Flags are set only when
   * nonzero, so the default keeps whatever flags createIntent set.
   */
  inline fun <reified T> navigateActivity(
      flags: Int = 0,
      enterAnim: Int = R.anim.no_animation,
      exitAnim: Int = R.anim.no_animation,
      closeEnterAnim: Int = R.anim.no_animation,
      closeExitAnim: Int = R.anim.no_animation
  ) {
    // Does nothing when the fragment is detached, since activity is then null.
    activity?.apply {
      val intent = AnkoInternals.createIntent(this, T::class.java, arrayOf())
      intent.putExtras(Args(closeEnterAnim, closeExitAnim).data)
      if (flags != 0) {
        intent.flags = flags
      }
      startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(
          this,
          enterAnim,
          exitAnim
      ).toBundle())
    }
  }

  fun <T  : BaseArgsHolder> navigateNext(
      fragment: BaseFragment<T>,
      args: T? = null,
      enter: Int = R.anim.view_slide_right_in,
      exit: Int = R.anim.view_slide_left_in,
      popEnter: Int = R.anim.view_slide_left_out,
      popExit: Int = R.anim.view_slide_right_out
  ) {
    // A null args clears any arguments already on the fragment, so its data then yields an empty
    // Bundle.
    fragment.arguments = args?.data
    // The back stack entry is named with this fragment's TAG, so a later popTo with that name
    // returns to this screen.
    baseActivity?.navigate(
        fragment,
        TAG,
        enter,
        exit,
        popEnter,
        popExit
    )
  }

  fun <T : BaseArgsHolder> navigateReplace(
      fragment: BaseFragment<T>,
      args: T? = null,
      enter: Int = R.anim.view_slide_right_in,
      exit: Int = R.anim.view_slide_left_in,
      popEnter: Int = R.anim.view_slide_left_out,
      popExit: Int = R.anim.view_slide_right_out
  ) {
    fragment.arguments = args?.data
    // No back stack entry is added: the new fragment takes this one's place, and back goes to
    // whatever entry was below.
    baseActivity?.supportFragmentManager
        ?.beginTransaction()
        ?.setCustomAnimations(
            enter,
            exit,
            popEnter,
            popExit
        )
        ?.replace(
            R.id.my_nav_host_fragment,
            fragment
        )
        ?.commit()
  }

  fun <T : BaseArgsHolder> navigateUp(
      fragment: BaseFragment<T>,
      args: T? = null,
      enter: Int = R.anim.view_slide_bottom_in,
      exit: Int = R.anim.no_animation,
      popEnter: Int = R.anim.no_animation,
      popExit: Int = R.anim.view_slide_bottom_out
  ) {
    fragment.arguments = args?.data
    // Uses the same back stack naming as navigateNext; the default animations slide the new screen
    // up from the bottom and back down on pop.
    baseActivity?.navigate(
        fragment,
        TAG,
        enter,
        exit,
        popEnter,
        popExit
    )
  }

  protected open fun popTo(backStackName: String?) {
    // A null name falls back to a single back press, which still consults the current fragment's
    // onBackPressed.
    if (backStackName == null) {
      baseActivity?.onBackPressed()
    } else {
      baseActivity?.popTo(backStackName)
    }
  }

  /**
   * Member extensions, usable only inside a BaseFragment, that reveal a toolbar control and bind
   * its click.
   */
  fun TextView.makeVisibleAndConfig(
      text: Int,
      listener: () -> Unit
  ) {
    visibility = View.VISIBLE
    setText(text)
    setOnClickListener { listener.invoke() }
  }

  fun ImageView.makeVisibleAndConfig(
      image: Int,
      listener: () -> Unit
  ) {
    visibility = View.VISIBLE
    setImageResource(image)
    setOnClickListener { listener.invoke() }
  }

  open fun onViewDestroyed() {

  }

  fun setLeftButtonText(
      text: Int,
      listener: () -> Unit
  ) {
    // Like the other toolbar setters, this needs a live view that contains the expected ids;
    // before onCreateView or after onDestroyView, view!! throws.
    view!!.findViewById<TextView>(R.id.toolbarLeftTextButton)
        .makeVisibleAndConfig(
            text,
            listener
        )
    // Removes the navigation icon so the text button stands in its place.
    view!!.findViewById<Toolbar>(R.id.toolbar)
        .navigationIcon = null
  }

  protected fun setRefreshing(refreshing: Boolean) {
    val transition: Transition = AutoTransition()
    transition.addTarget(R.id.progressBar)
    // The transition targets only progressBar, so only its visibility change is animated within
    // the app bar's parent.
    TransitionManager.beginDelayedTransition(
        view!!.findViewById<AppBarLayout>(R.id.appBarLayout).parent as ViewGroup,
        transition
    )
    view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = if (refreshing) {
      View.VISIBLE
    } else {
      // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
      // refreshing toggles.
      View.INVISIBLE
    }
  }

  fun setRightButton2Img(
      icon: Int,
      listener: () -> Unit
  ) {
    // Unlike setRightButtonImg and setRightButtonText, this hides none of the other right-hand
    // controls.
    view!!.findViewById<ImageButton>(R.id.toolbarRightButton2)
        .makeVisibleAndConfig(
            icon,
            listener
        )
  }

  fun setRightButtonImg(
      icon: Int,
      listener: () -> Unit
  ) {
    view!!.findViewById<ImageButton>(R.id.toolbarRightButton)
        .makeVisibleAndConfig(
            icon,
            listener
        )
    // The image and text right buttons are exclusive; showing one hides the other.
    view!!.findViewById<TextView>(R.id.toolbarRightTextButton)
        .visibility = View.GONE
  }

  fun setRightButtonText(
      text: Int,
      listener: () -> Unit
  ) {
    view!!.findViewById<TextView>(R.id.toolbarRightTextButton)
        .makeVisibleAndConfig(
            text,
            listener
        )
    view!!.findViewById<ImageButton>(R.id.toolbarRightButton)
        .visibility = View.GONE
  }

  protected fun setupToolbar(
      toolbar: Toolbar,
      navigationIcon: Int = 0
  ) {
    toolbar.title = ""
    // A value of 0 leaves the toolbar's current navigation icon and click handling untouched.
    if (navigationIcon != 0) {
      toolbar.setNavigationIcon(navigationIcon)
      toolbar.setNavigationOnClickListener { onNavigationClick() }
    }
  }

  protected fun showErrorMessage(errorCode: Int) {
    baseActivity?.showErrorMessage(errorCode)
  }

  protected fun showMessage(errorCode: Int) {
    // Messages and errors share the same long toast in BaseActivity.
    baseActivity?.showErrorMessage(errorCode)
  }

  fun showErrorMessage(message: String) {
    baseActivity?.showErrorMessage(message)
  }

  protected fun showMessage(message: String) {
    baseActivity?.showErrorMessage(message)
  }

  abstract fun onViewCreated(savedInstanceState: Bundle?)

  override fun onDestroyView() {
    super.onDestroyView()
    // Subclass cleanup hook, run after the view hierarchy is torn down.
    onViewDestroyed()
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    // attachToRoot is false because the FragmentManager adds the view to the container itself.
    return inflater.inflate(
        layoutId,
        container,
        false
    )
  }
}

// Resolves the listener from the host context first, then from the parent fragment.
inline fun <reified T> Fragment.getListener(context: Context): T {
    // When neither matches it throws, so the fragment must be hosted by, or nested in, something
    // that implements T.
    val listener: T = when {
        context is T -> context
        parentFragment is T -> parentFragment as T
        else -> throw RuntimeException("${context.toString()} must implement ${T::class.simpleName}")
    }
    return listener
}

fun Fragment.hideKeyboard() {
    activity?.run {
        // Nothing happens without a host activity or a focused view; otherwise the focused view is
        // passed to the hideKeyboard overload that takes it.
        currentFocus?.let {
            hideKeyboard(it)
        }
    }
}
