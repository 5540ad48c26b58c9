package io.selronix.capture.common

import android.os.Bundle

import androidx.annotation.AnimRes

class Args private constructor(
  override val data: Bundle
) : ArgsHolder {
  /**
   * Writes both keys even for zero defaults, so overridesAnimation() always returns true.
   */
  constructor(
    @AnimRes enterAnim: Int = 0,
    @AnimRes exitAnim: Int = 0
  ) : this(Bundle().apply {
    putInt(ENTER_ANIM, enterAnim)
    putInt(EXIT_ANIM, exitAnim)
  })
}
