package io.selronix.capture.uihelpers

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class TouchyRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    // A tap on empty space, or on an item tagged "empty", counts as a click on the list itself
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        ev?.let {
            // Only ACTION_UP is checked, so a drag that ends over empty space also clicks. The
            // click fires before, and regardless of, normal dispatch.
            if (ev.action == MotionEvent.ACTION_UP) {
                val childView = this.findChildViewUnder(ev.x, ev.y)
                if (childView == null || childView.tag == "empty") {
                    callOnClick()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
