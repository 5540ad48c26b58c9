/*
 * Scroll-change listener that carries the view it observes, so its callback can read that view's
 * scroll offset.
 */
package io.selronix.capture.uihelpers

import android.view.View
import android.view.ViewTreeObserver

abstract class ScrollViewObserver : ViewTreeObserver.OnScrollChangedListener {
    var scrollView : View? = null
}
