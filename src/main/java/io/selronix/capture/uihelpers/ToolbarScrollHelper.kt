/*
 * Animates a toolbar's translationZ between 0 and the toolbar_elevation dimension according to how
 * far the content has scrolled. It also enables a parent SwipeRefreshLayout only at the top. Every
 * update goes through onScrollChanged, which stores the offset (toggling the refresh layout). It
 * starts an animation only when the target differs from both the current value and any running
 * target. changeViews retargets the same helper to new views.
 */
package io.selronix.capture.uihelpers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.selronix.capture.R

class ToolbarScrollHelper(
    private var toolbar: View,
    scrollView: View?
) {
    companion object {
        /**
         * Sentinel value for animationRunFor, meaning no animation is in flight.
         */
        private const val NO_ANIMATION =
            -1f
    }

    var scrollView = scrollView

    private var scrollY = 0
        set(value) {
            field = value
            updateSwipeRefreshLayout()
        }

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Serves as both the threshold and the raised value: offsets below it lower the toolbar, and
     * larger ones raise it to this height.
     */
    val elevation: Float = toolbar.resources.getDimension(R.dimen.toolbar_elevation)

    /**
     * Target of the running animation, so repeated scroll events toward the same target do not
     * restart it.
     */
    private var animationRunFor: Float = NO_ANIMATION

    init {
        init()
    }

    private fun init() {
        // A refresh layout is found only when it is the direct parent of the scroll view.
        swipeRefreshLayout = scrollView?.parent as? SwipeRefreshLayout
        toolbar.animate().setListener(object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Clearing the target here lets the next scroll event start a fresh animation.
                animationRunFor = NO_ANIMATION
            }
        })
    }

    // Pull-to-refresh is only allowed while the list is scrolled to the top
    private fun updateSwipeRefreshLayout() {
        swipeRefreshLayout?.let {
            when {
                scrollY > 0 && it.isEnabled -> {
                    it.isEnabled = false
                    return
                }
                !it.isEnabled && scrollY <= 0 -> {
                    it.isEnabled = true
                }
            }
        }
    }

    fun changeViews(toolbar: View, scrollView: View?) {
        this.toolbar.animate().setListener(null)
        // That listener can no longer clear the running target, so it is cleared here.
        animationRunFor = NO_ANIMATION
        this.toolbar = toolbar
        this.scrollView = scrollView
        init()
    }

    fun onScrollChanged(scrollY: Int) {
        this.scrollY = scrollY
        // Example with elevation 8: scrollY 5 animates toward 0, and scrollY 8 or more animates
        // toward 8. A second event arriving during the same animation is skipped, because
        // animationRunFor already matches the target.
        if (scrollY < elevation) {
            if (toolbar.translationZ != 0f && animationRunFor != 0f) {
                animationRunFor = 0f
                toolbar.animate().translationZ(0f).start()
            }
        } else {
            if (toolbar.translationZ != elevation && animationRunFor != elevation) {
                animationRunFor = elevation
                toolbar.animate().translationZ(elevation).start()
            }
        }
    }
}
