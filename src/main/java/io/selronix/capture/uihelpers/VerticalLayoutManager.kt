/*
 * Extends the vertical LinearLayoutManager so that vertical scrolling can be switched off. It also
 * recomputes how far the list is scrolled after each scroll and each adapter change, and passes
 * that value to scrollHelper.onScrollChanged. Adapter changes postpone the recompute by posting it
 * to the helper's scrollView, so it runs after the pending layout. Scrolls recompute it at once.
 */
package io.selronix.capture.uihelpers

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class VerticalLayoutManager(context: Context): LinearLayoutManager(context) {

    /**
     * Only read through scrollingEnabled and canScrollVertically. Setting it to false blocks drags
     * and flings but leaves programmatic layout alone.
     */
    private var isScrollingEnabled = true
    var scrollHelper: ToolbarScrollHelper? = null
    /**
     * This is the last computed offset in pixels. It stays at its previous value when no recompute
     * can run.
     */
    var currentScroll = 0

    var scrollingEnabled: Boolean
        get() = isScrollingEnabled
        set(value) {
            isScrollingEnabled = value
        }

    override fun canScrollVertically(): Boolean {
        // Both the flag and the base orientation check must allow scrolling.
        return isScrollingEnabled && super.canScrollVertically()
    }

    override fun onItemsAdded(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        super.onItemsAdded(recyclerView, positionStart, itemCount)
        postLayoutChange()
    }

    override fun onItemsChanged(recyclerView: RecyclerView) {
        super.onItemsChanged(recyclerView)
        postLayoutChange()
    }

    override fun onItemsMoved(recyclerView: RecyclerView, from: Int, to: Int, itemCount: Int) {
        super.onItemsMoved(recyclerView, from, to, itemCount)
        postLayoutChange()
    }

    override fun onItemsRemoved(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        super.onItemsRemoved(recyclerView, positionStart, itemCount)
        postLayoutChange()
    }

    override fun onItemsUpdated(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        super.onItemsUpdated(recyclerView, positionStart, itemCount)
        postLayoutChange()
    }

    override fun onItemsUpdated(recyclerView: RecyclerView, positionStart: Int, itemCount: Int, payload: Any?) {
        super.onItemsUpdated(recyclerView, positionStart, itemCount, payload)
        postLayoutChange()
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // The recompute runs after the base class has moved the children, so it sees their new
        // positions. The distance consumed is returned unchanged.
        val result = super.scrollVerticallyBy(dy, recycler, state)
        handleLayoutChange()
        return result
    }

    private fun postLayoutChange() {
        // If scrollHelper or its scrollView is null, nothing is posted and currentScroll stays as
        // it was until the next scroll.
        scrollHelper?.scrollView?.post {
            handleLayoutChange()
        }
    }

    private fun handleLayoutChange() {

        // An empty adapter or no attached children counts as unscrolled.
        if(itemCount == 0 || childCount == 0) {
            currentScroll = 0
        }
        else {

            val firstCell = findViewByPosition(0)

            if(firstCell == null) {
                // First item is scrolled out of view; keep the last known scroll unless the helper knows better
                scrollHelper?.let { currentScroll = it.elevation.toInt() }
            }
            else {
                currentScroll = when {
                    // The decorated top goes negative as the first item slides up, so negating it
                    // gives the pixels scrolled. For example, a top of -40 gives 40.
                    isViewPartiallyVisible(firstCell, false, false) -> -getDecoratedTop(firstCell)
                    else -> 0
                }
            }
        }

        // The helper is notified on every recompute, even when the value did not change.
        scrollHelper?.onScrollChanged(currentScroll)
    }

}
