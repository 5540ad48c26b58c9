/*
 * Immutable holder of an optional view id and an optional color level.
 */
package io.selronix.capture.uihelpers

import androidx.annotation.ColorInt
import androidx.annotation.IdRes

data class TextAnimationData(@IdRes val id : Int? = null, @ColorInt val bgnLevel : Int? = null)
