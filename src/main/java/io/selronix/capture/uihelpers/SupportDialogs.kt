/*
 * Dialog helpers built on Anko's AndroidAlertBuilder. The Fragment overloads delegate to their
 * activity's Context versions. Those create a builder, set the title and message when given, apply
 * the optional init block, and return the builder unshown for the caller to show. selector
 * differs: it builds a list dialog and shows it straight away.
 */
package io.selronix.capture.uihelpers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AndroidAlertBuilder

/**
 * activity!! throws when the fragment is not attached to an activity, so call these helpers only
 * while the fragment is attached.
 */
fun Fragment.alert(
    message: String,
    title: String? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
) = activity!!.alert(message, title, init)

fun Fragment.alert(
    @StringRes
    messageId: Int,
    @StringRes
    titleId: Int? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
) = activity!!.alert(messageId, titleId, init)

fun Fragment.alert(init: AlertBuilder<DialogInterface>.() -> Unit) = activity!!.alert(init)

fun Fragment.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    activity!!.selector(title, items, onClick)
}

/**
 * The title is set only when it is non-null, so a null title leaves the builder without one. init
 * runs after the message is set, so it can still override both the title and the message.
 */
fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<AlertDialog> {
    val builder = AndroidAlertBuilder(this)
    if (title != null) {
        builder.title = title
    }
    builder.message = message
    if (init != null) {
        init(builder)
    }
    return builder
}

/**
 * Same steps as the text variant, but the title and message arrive as string resource ids.
 */
fun Context.alert(
    @StringRes
    messageId: Int,
    @StringRes
    titleId: Int? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val builder = AndroidAlertBuilder(this)
    if (titleId != null)
        builder.titleResource = titleId

    builder.messageResource = messageId
    init?.invoke(builder)
    return builder
}


/**
 * Bare builder with no title or message preset; the init block must configure everything the
 * dialog shows.
 */
fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> {
    val builder = AndroidAlertBuilder(this)
    init(builder)
    return builder
}

/**
 * Unlike alert, this finishes the builder itself with show() and returns nothing.
 */
fun Context.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    val builder = AndroidAlertBuilder(this)
    if (title != null) {
        builder.title = title
    }
    // onClick receives the dialog and the index of the tapped entry in items.
    builder.items(items, onClick)
    builder.show()
}
