/*
 * Turns the body of a failed request into text for the user, and offers small view helpers for
 * hiding the keyboard and converting dp to px.
 */
package io.selronix.capture

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.gson.JsonSyntaxException
import io.selronix.capture.networking.ErrorResponse

/**
 * The text shown for a failed request: the server's error body (ErrorResponse JSON) when it has
 * one, else the raw body, else a generic text with the code.
 */
fun getServerError(context: Context, message: String?, code: Int): String {
    val error = try {
        PDUtility.gsonShared.fromJson(message, ErrorResponse::class.java)?.message()
    } catch (e: JsonSyntaxException) {
        null
    }
    // Order: parsed message, then the raw body if not blank, then R.string.server_error filled
    // with the code, so a blank body with code 500 shows the generic text.
    return error ?: message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.server_error, code)
}

fun Activity.hideKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * dp to px with the display's density.
 */
val Int.toPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * The JvmName keeps this and toPx(dp) from both compiling to a static toPx(int).
 */
@JvmName("toPxOf")
fun Int.toPx(): Int = toPx

fun toPx(dp: Int): Int = dp.toPx
