/*
 * General app helpers: JSON from a map, unique file names, date formatting and parsing, failure
 * toasts, network state and alert dialogs. handleFailure takes its fallback text from
 * getServerError in UiUtil, and showDialogIn lets Java code reach the Fragment extension.
 */
package io.selronix.capture

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Serialises the key -> value map to JSON text.
 */
fun buildJson(map: Map<String, Any?>): String = PDUtility.gsonShared.toJson(map)

/**
 * A file in this directory named [name] that does not exist yet: "name", then "name-1",
 * "name-2"... Null when this is not a directory.
 */
fun File.getUniqueFile(name: String): File? {
    if (!isDirectory) return null
    var file = File(this, name)
    var index = 1
    while (file.exists()) {
        // The suffix goes after the whole name: if "photo.jpg" and "photo.jpg-1" exist, the result
        // is "photo.jpg-2". The loop only tests for existence and creates no file.
        file = File(this, "$name-${index++}")
    }
    return file
}

fun Date.toStringHHMMSS(): String = PDUtility.getHHMMSSFormatter().format(this)

/**
 * Same rules as BaseFragment.handleFailure, shown as a long toast.
 */
fun Context.handleFailure(code: Int, localMessage: String?, serverMessage: String?) {
    val error = when {
        // A zero code with a local message shows that message; a zero code without one still falls
        // through to getServerError.
        code == 0 && localMessage != null -> localMessage
        // A 401 always gets this fixed text, whatever the server body says.
        code == 401 -> "Your session has expired. Please login to continue."
        else -> getServerError(this, serverMessage, code)
    }
    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
}

/**
 * The date as text in UTC, the zone the server's dates are given in; by default MM/dd/yyyy.
 */
fun Date.toStringWithFormat(format: String = PDUtility.simpleDatePatternSlash): String =
    SimpleDateFormat(format, Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(this)

/**
 * Null when the text does not parse with [format].
 */
fun String.toDate(format: SimpleDateFormat): Date? = try {
    // Only ParseException is caught; parse may stop before the end of the text, so trailing extra
    // characters can still give a date, read in the format's own time zone.
    format.parse(this)
} catch (e: ParseException) {
    null
}

@Suppress("DEPRECATION")
fun Context.isNetworkAvailable(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

/**
 * An alert with an optional title and up to three buttons (positive, negative, neutral). A tap
 * runs the option's action, if any, and closes the dialog. Nothing shows without a context.
 */
fun Fragment.showDialog(title: String?, message: String, positive: DialogOption, negative: DialogOption? = null, neutral: DialogOption? = null) {
    // Returns without showing anything when the fragment is not attached.
    val context = context ?: return
    AlertDialog.Builder(context).apply {
        if (title != null) setTitle(title)
        setMessage(message)
        // AlertDialog closes itself after any of these buttons is clicked, so the listeners only
        // run the action.
        setPositiveButton(positive.text) { _, _ -> positive.action?.invoke() }
        negative?.let { option -> setNegativeButton(option.text) { _, _ -> option.action?.invoke() } }
        neutral?.let { option -> setNeutralButton(option.text) { _, _ -> option.action?.invoke() } }
    }.show()
}

/**
 * Without this name, the extension and this wrapper would both compile to the same static
 * showDialog(Fragment, ...) signature.
 */
@JvmName("showDialogIn")
fun showDialog(fragment: Fragment, title: String?, message: String, positive: DialogOption, negative: DialogOption?, neutral: DialogOption?) =
    fragment.showDialog(title, message, positive, negative, neutral)
