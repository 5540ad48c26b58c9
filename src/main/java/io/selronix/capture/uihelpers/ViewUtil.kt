/*
 * Collects view helpers: dp and px conversion, chainable visibility setters that return the
 * receiver, and a Resources shortcut for view holders. It also holds two Picasso loaders for
 * ImageView. The second loader cancels the view's earlier Picasso request, then picks a path by
 * source type: none, resource id, Uri, String or File.
 */
package io.selronix.capture.uihelpers

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import io.selronix.capture.common.logExceptionSilent
import java.io.File

/**
 * Divides by density, so 48 px at density 2.0 gives 24.0 dp.
 */
fun pxToDp(context: Context, i: Int) = i / context.resources.displayMetrics.density

fun dpToPx(context: Context, f: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, context.resources.displayMetrics)

/**
 * toInt truncates, so 3 dp at density 1.5 gives 4.5, which is returned as 4.
 */
fun dpToPx(context: Context, i: Int) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    i.toFloat(),
    context.resources.displayMetrics
).toInt()

fun <T: View> T.invisible(): T {
    this.visibility = View.INVISIBLE
    return this
}

fun <T: View> T.gone(): T {
    this.visibility = View.GONE
    return this
}

fun <T: View> T.visible(): T {
    this.visibility = View.VISIBLE
    return this
}

/**
 * INVISIBLE keeps the view's space in layout. block runs only when the view is being shown.
 */
fun <T: View> T.hide(
    isHidden: Boolean,
    block: ((T)-> Unit)? = null)
= apply {

    if(isHidden) this.visibility = View.INVISIBLE
    else {
        this.visibility = View.VISIBLE
        block?.invoke(this)
    }
}

/**
 * Same as hide, but uses GONE, so the view gives up its space in layout.
 */
fun <T: View> T.dispose(
    isGone: Boolean,
    block: ((T)-> Unit)? = null)
= apply {

    if(isGone) this.visibility = View.GONE
    else {
        this.visibility = View.VISIBLE
        block?.invoke(this)
    }
}

val <T: RecyclerView.ViewHolder> T.res: Resources
    get() = this.itemView.resources

/**
 * The lambda gets Picasso.get() as its receiver and must return a configured request, which is
 * then loaded into this view.
 */
fun ImageView.load(action: Picasso.() -> RequestCreator) {
    action(Picasso.get()).into(this)
}

fun ImageView.load(resSrc: Any?, placeholderResId: Int = 0, fitSize: Int = 0) {
    // Cancelling first stops an earlier request, such as one from a recycled list row, from
    // overwriting this image later.
    Picasso.get().cancelRequest(this)
    // An empty String is treated like null, so the placeholder is shown instead.
    val resource = if (resSrc is String && resSrc.isEmpty()) null else resSrc
    when (resource) {
        null -> {
            // A placeholder id of 0 means none, so the image is cleared.
            if (placeholderResId == 0) setImageDrawable(null)
            else setImageResource(placeholderResId)
        }
        else -> {
            // Resource ids are set directly, without going through Picasso.
            if (resource is Int) setImageResource(resource)
            else {

                // Any type other than Uri, File or String throws UnsupportedOperationException.
                val config = Picasso.get().run {
                    when (resource) {
                        is Uri -> load(resource)
                        is File -> if (resource.exists()) load(resource) else {
                            if (placeholderResId == 0) setImageDrawable(null)
                            else setImageResource(placeholderResId)
                            // A missing file shows the placeholder and leaves load without
                            // starting any request.
                            return
                        }
                        is String -> load(resource)
                        else -> throw UnsupportedOperationException("Unsupported type of image resource")
                    }
                }

                if(placeholderResId == 0) config.noPlaceholder() else config.placeholder(placeholderResId)
                if(fitSize > 0) {
                    // Picasso refuses fit() together with resize(): the image is scaled to fit
                    // inside fitSize x fitSize instead.
                    config.resize(fitSize, fitSize)
                    // Together these scale the image down to fit within a fitSize square while
                    // keeping its aspect ratio.
                    config.centerInside()
                }

                config.into(this, object : Callback {
                    override fun onSuccess() {
                    }
                    override fun onError(e: Exception?) {
                        // Failures are only logged, and no error image is set.
                        e?.let { logExceptionSilent(it) }
                    }
                })
            }
        }
    }
}
