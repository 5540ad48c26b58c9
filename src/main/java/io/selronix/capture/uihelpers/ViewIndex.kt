/*
 * Turns a vertical touch strip into one of 26 slots. It reports the slot through onSelectedIndex
 * on press and on each move while pressed. Release only clears the pressed flag.
 */
package io.selronix.capture.uihelpers

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import io.selronix.capture.toPx

class ViewIndex @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val padding = 6.toPx
    var _isPressed = false
    var onSelectedIndex: ((Int)-> Unit)? = null

    // Maps the touch position to one of 26 index slots
    fun calculateSelectedIndex(event: MotionEvent): Int {
        val value = event.y - padding
        // The slots split the height minus padding at both ends. With padding of 6 px and a height
        // of 272 px, y = 56 gives 26 * 50 / 260 = 5. Touches in the padding or outside the view
        // are clamped to 0 or 25.
        val index = (26 * value / (height - padding * 2)).toInt()
        return when {
            index > 25 -> 25
            index < 0 -> 0
            else -> index
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {

        when(event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                _isPressed = true
                onSelectedIndex?.invoke(calculateSelectedIndex(event))
                // Returning true claims the gesture, so the MOVE and UP events that follow are
                // delivered here.
                return true
            }
            MotionEvent.ACTION_UP  -> {
                // An UP without a DOWN claimed here falls back to LinearLayout's default handling.
                if(!_isPressed) return super.onTouchEvent(event)
                _isPressed = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {

                if(!_isPressed) return super.onTouchEvent(event)

                val selectedIndex = calculateSelectedIndex(event)
                onSelectedIndex?.invoke(selectedIndex)
                return true
            }
            else -> return super.onTouchEvent(event)
        }
    }
}
