package io.selronix.capture.activities.capture

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView

import androidx.core.view.ScaleGestureDetectorCompat

/**
 * A [TextureView] that can be adjusted to a specified aspect ratio.
 */
class AutoFitTextureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
    }

    private var ratioWidth = 0
    private var ratioHeight = 0
    private var scaleDetector: ScaleGestureDetector? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // A zero in either part means no ratio has been set (or it was reset with a zero), so the
        // view takes the full space it is offered.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height)
        } else {
            // Keeps the ratio within the offered box using integer maths. For 1080x1920 at 3:4,
            // 1920*3/4=1440 is wider than 1080, so the size becomes 1080x1440.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        }
    }

    /**
     * Touches are consumed only when a scale listener is set and the view is enabled and not
     * clickable. The parent is asked not to intercept, so a pinch is not taken over by scrolling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        val scaleDetector = scaleDetector ?: return false
        if (!isClickable && this.isEnabled) {
            scaleDetector.onTouchEvent(event)
            this.parent.requestDisallowInterceptTouchEvent(true)
            return true
        }
        return false
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Zero is allowed and clears the ratio; only negative sizes are rejected.
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    fun setScaleListener(listener: ScaleGestureDetector.OnScaleGestureListener) {
        scaleDetector = ScaleGestureDetector(context, listener)
        // Quick scale (double-tap then drag) is turned off, so only a two-finger pinch reaches the
        // listener.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector!!, false)
    }
}
