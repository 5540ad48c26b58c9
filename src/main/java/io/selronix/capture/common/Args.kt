/*
 * Packs screen arguments into Bundles; intentWithArgs makes an explicit Intent for activity T that
 * carries a holder's Bundle as extras.
 */
package io.selronix.capture.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.annotation.AnimRes

const val ENTER_ANIM = "ENTER_ANIM"
const val EXIT_ANIM = "EXIT_ANIM"

const val GALLERY_ID = "GALLERY_ID"
const val GALLERY_NAME = "GALLERY_NAME"
const val GALLERY_SYNC = "GALLERY_SYNC"

inline fun <reified T : Any> Activity.intentWithArgs(
  func: () -> BaseArgsHolder
): Intent = Intent(this, T::class.java).apply {
  putExtras(func().data)
}

class Args private constructor(
  override val data: Bundle
) : ArgsHolder {
  /**
   * Both keys are always written, even as 0, so overridesAnimation is true for every Args.
   */
  constructor(
    @AnimRes enterAnim: Int = 0,
    @AnimRes exitAnim: Int = 0
  ) : this(Bundle().apply {
    putInt(ENTER_ANIM, enterAnim)
    putInt(EXIT_ANIM, exitAnim)
  })
}
