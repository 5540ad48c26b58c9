/*
 * Holds an argument Bundle and can set it as a Fragment's arguments, returning that fragment.
 */
package io.selronix.capture.common

import android.os.Bundle

import androidx.fragment.app.Fragment

interface BaseArgsHolder {
  val data: Bundle

  fun <T : Fragment> applyArgs(fragment: T) =
    fragment.apply { arguments = data }
}
