/*
 * Wipes every key in the given preferences on logout; apply() saves the change in the background.
 */
package io.selronix.capture.common

import android.content.SharedPreferences

/**
 * Clean-up on logout: the signed-in photographer's app settings (camera facing, high resolution)
 * do not carry over to the next one.
 */
fun doLogoutActions(prefs: SharedPreferences) {
  prefs.edit().clear().apply()
}
