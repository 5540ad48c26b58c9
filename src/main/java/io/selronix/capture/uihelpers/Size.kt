/*
 * Size helpers that scale a size to fit inside a bounding box while keeping its aspect ratio.
 */
package io.selronix.capture.uihelpers

import android.util.Size
import kotlin.math.min
import kotlin.math.roundToInt

fun Size.aspectFitInto(other : Size) : Size {
    val ratio = this.aspectFitScale(other)
    return Size((this.width * ratio).roundToInt(), (this.height * ratio).roundToInt())
}
/**
 * The smaller of the two axis ratios wins, e.g. 400x200 into 100x100 gives min(0.25, 0.5) = 0.25,
 * which yields 100x50.
 */
fun Size.aspectFitScale(toSize : Size) : Float {
    return min(
        toSize.width / this.width.toFloat(),
        toSize.height / this.height.toFloat()
    )
}
/**
 * A size already within bounds on both axes is returned unchanged, so only larger sizes shrink.
 */
fun Size.aspectFitNoUpscale(toSize : Size) : Size {
    return if ((this.width <= toSize.width) && (this.height <= toSize.height)) {
        this
    } else {
        this.aspectFitInto(toSize)
    }
}
