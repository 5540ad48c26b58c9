/*
 * Grid layout manager that reports a scroll offset to a ToolbarScrollHelper and can lock vertical
 * scrolling. The offset is derived from the first adapter item's position. It is recomputed right
 * after each vertical scroll, and one posted frame after any adapter change so that the layout has
 * settled. setupAppBarOnScrollAnimation assigns scrollHelper and reads currentScroll for the first
 * update.
 */
package io.selronix.capture.uihelpers

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class VerticalGridLayoutManager(
    context: Context,
    spanCount: Int
) : GridLayoutManager(context, spanCount) {

    /**
     * Null until assigned. Without a helper, offsets are still computed after scrolls but not
     * reported, and adapter changes post nothing.
     */
    var scrollHelper: ToolbarScrollHelper? = null

    /**
     * Last offset computed by handleLayoutChange, in pixels; it is 0 for an empty list or an
     * unscrolled one.
     */
    var currentScroll : Int = 0

    private var isScrollingEnabled = true

    private fun handleLayoutChange() {
        // No items, or no laid-out children, is treated as unscrolled.
        if (itemCount == 0 || childCount == 0) {
            currentScroll = 0
        } else {
            val firstVisibleItem = findViewByPosition(0)
            if (firstVisibleItem == null) {
                // First item is scrolled away: report enough scroll to raise the toolbar
                scrollHelper?.let {
                    // Without a helper, this branch leaves currentScroll at its previous value.
                    currentScroll = it.elevation.toInt()
                }
            } else {
                // When any part of the first item is visible, the offset is minus its decorated
                // top, so a top at -30 gives 30. A first item that is laid out but off screen
                // counts as 0.
                currentScroll = if (isViewPartiallyVisible(firstVisibleItem, false, false)) {
                    -getDecoratedTop(firstVisibleItem)
                } else {
                    0
                }
            }
        }

        scrollHelper?.onScrollChanged(currentScroll)
    }

    private fun postLayoutChange() {
        // Posting to the scroll view defers the measurement until the pending layout pass has run.
        // Nothing is posted without a helper or a scroll view.
        scrollHelper?.scrollView?.let { it.post { handleLayoutChange() } }
    }

    override fun canScrollVertically(): Boolean {
        // Turning this off through setScrollingEnabled blocks vertical scrolling even when the
        // content overflows.
        return isScrollingEnabled && super.canScrollVertically()
    }

    /**
     * Every adapter-change callback schedules a recomputation, since inserts and removals can move
     * or replace the first item.
     */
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
        val result = super.scrollVerticallyBy(dy, recycler, state)
        // Recomputed synchronously here, because by this point the scroll has already moved the
        // children.
        handleLayoutChange()
        return result
    }

    fun setScrollingEnabled(isScrollingEnabled: Boolean) {
        this.isScrollingEnabled = isScrollingEnabled
    }
}
