/*
 * Reads the enter and exit animation ids back from a holder's Bundle; a missing key reads as 0.
 */
package io.selronix.capture.common

import androidx.annotation.AnimRes

interface ArgsHolder : BaseArgsHolder {
  @get:AnimRes
  val enterAnim: Int
    get() = data.getInt(ENTER_ANIM)

  @get:AnimRes
  val exitAnim: Int
    get() = data.getInt(EXIT_ANIM)

  fun overridesAnimation() = data.containsKey(ENTER_ANIM) || data.containsKey(EXIT_ANIM)
}
