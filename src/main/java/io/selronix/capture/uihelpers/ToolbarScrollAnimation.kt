/*
 * Wires a FlyingToolbarHolder's ToolbarScrollHelper to a scroll source. For a RecyclerView, the
 * scroll offset comes from its VerticalGridLayoutManager, which calls the helper itself. For any
 * other view, the holder's scrollChangeListener is registered on the view tree observer and reads
 * scrollY. The helper is created once and later retargeted. The previous view is detached before
 * the new one is attached, so only the current view drives the toolbar.
 */
package io.selronix.capture.uihelpers

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Listener suited to scrollChangeListener. It does nothing until its scrollView is set, then
 * forwards that view's scrollY to the holder's current helper.
 */
fun FlyingToolbarHolder.newDefaultObserver() : ScrollViewObserver {
    return object : ScrollViewObserver() {
        override fun onScrollChanged() {
            this.scrollView?.let { scrollView ->
                this@newDefaultObserver.toolbarScrollHelper?.onScrollChanged(scrollView.scrollY)
            }
        }
    }
}

fun FlyingToolbarHolder.setupAppBarOnScrollAnimation(scrollView: View?, toolbar: View) {
    val helper = if (toolbarScrollHelper == null) {
        ToolbarScrollHelper(toolbar, scrollView)
    } else {
        val helper = toolbarScrollHelper
        val previousScrollView = helper?.scrollView
        // Same view as before, including both being null: it is already wired, so the function
        // returns without registering anything a second time.
        if (previousScrollView == scrollView) {
            return
        }
        helper?.changeViews(toolbar, scrollView)
        // Detach the helper from the view it was tracking before
        previousScrollView?.let {
            if (previousScrollView is RecyclerView) {
                (previousScrollView.layoutManager as? VerticalGridLayoutManager)?.scrollHelper = null
            } else {
                previousScrollView.viewTreeObserver.removeOnScrollChangedListener(scrollChangeListener)
            }
        }
        helper
    }
    toolbarScrollHelper = helper
    scrollView?.let {
        if (scrollView is RecyclerView) {
            // A RecyclerView without a layout manager gets a single-column
            // VerticalGridLayoutManager. Any other manager type throws, because only
            // VerticalGridLayoutManager reports scroll to the helper.
            when (val layoutManager = scrollView.layoutManager) {
                null -> {
                    val manager = VerticalGridLayoutManager(scrollView.context, 1)
                    manager.scrollHelper = toolbarScrollHelper
                    scrollView.layoutManager = manager
                }
                is VerticalGridLayoutManager -> {
                    layoutManager.scrollHelper = toolbarScrollHelper
                }
                else -> {
                    throw IllegalStateException("Layout manager must not be set")
                }
            }
            (scrollView.layoutManager as VerticalGridLayoutManager)
                .let { layoutManager ->
                    toolbarScrollHelper?.onScrollChanged(layoutManager.currentScroll)
                }
        } else {
            // For non-list views, the shared listener is pointed at this view before it is
            // registered, because its callback reads scrollY from scrollView.
            with (scrollView.viewTreeObserver) {
                val listener = scrollChangeListener
                listener.scrollView = scrollView
                addOnScrollChangedListener(listener)
            }
            // The initial call sets the toolbar elevation for the current position without waiting
            // for the first scroll event.
            toolbarScrollHelper?.onScrollChanged(scrollView.scrollY)
        }
    }
}
