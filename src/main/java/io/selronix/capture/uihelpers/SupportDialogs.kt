package io.selronix.capture.uihelpers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import ga.a_2
import ga.h_2

/**
 * activity!! throws when the fragment is not attached; every Fragment overload here shares this.
 */
fun Fragment.alert(
    message: String,
    title: String? = null,
    init: (a_2<DialogInterface>.() -> Unit)? = null
) = activity!!.alert(message, title, init)

fun Fragment.alert(
    @StringRes
    messageId: Int,
    @StringRes
    titleId: Int? = null,
    init: (a_2<DialogInterface>.() -> Unit)? = null
) = activity!!.alert(messageId, titleId, init)

fun Fragment.alert(init: a_2<DialogInterface>.() -> Unit) = activity!!.alert(init)

fun Fragment.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    activity!!.selector(title, items, onClick)
}

/**
 * Title is set only when non-null, and init runs last so it can override title and message. The
 * builder is returned for the caller to finish.
 */
fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (a_2<DialogInterface>.() -> Unit)? = null): a_2<AlertDialog> {
    val builder = h_2(this)
    if (title != null) {
        builder.w(title)
    }
    builder.u(message)
    if (init != null) {
        init(builder)
    }
    return builder
}

/**
 * Same order as the CharSequence version: optional title, then message, then init.
 */
fun Context.alert(
    @StringRes
    messageId: Int,
    @StringRes
    titleId: Int? = null, init: (a_2<DialogInterface>.() -> Unit)? = null
): a_2<DialogInterface> {
    val builder = h_2(this)
    if (titleId != null)
        builder.x(titleId)

    builder.v(messageId)
    init?.invoke(builder)
    return builder
}


fun Context.alert(init: a_2<DialogInterface>.() -> Unit): a_2<DialogInterface> {
    val builder = h_2(this)
    init(builder)
    return builder
}

/**
 * Unlike alert, this finishes the builder itself with a() and returns nothing.
 */
fun Context.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    val builder = h_2(this)
    if (title != null) {
        builder.w(title)
    }
    builder.n(items, onClick)
    builder.a()
}
