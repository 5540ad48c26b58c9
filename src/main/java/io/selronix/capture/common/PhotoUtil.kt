/*
 * Helpers for photo screens: seeding a MutableLiveData, opening the app's settings page, and
 * decoding a picked image at a bounded size in two passes over the same Uri.
 */
package io.selronix.capture.common

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.MutableLiveData

/**
 * Sets the value synchronously, so this must run on the main thread.
 */
fun <T> MutableLiveData<T>.default(initialValue: T): MutableLiveData<T> = apply { value = initialValue }

/**
 * Opens this app's page in the system settings, where permissions can be granted.
 */
fun Activity.openAppSystemSettings() {
    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
}

/**
 * Decodes the image scaled down to fit within [reqWidth] x [reqHeight], keeping its aspect ratio:
 * a power-of-two sample size while the image stays at least that large, then a final scale. Null
 * when it cannot be read.
 */
fun Uri.decodeSampledBitmap(resolver: ContentResolver, reqWidth: Int, reqHeight: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (resolver.openInputStream(this) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
    var sampleSize = 1
    // Worked: 3000 x 2000 within 800 x 800 gives sampleSize 2 (1500 x 1000), since one more
    // halving would make the width 750, below 800.
    while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    val sampled = resolver.openInputStream(this)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
    // Continuing: scale is min(800/1500, 800/1000) = 0.533, giving 800 x 533; an image already
    // within bounds comes back unscaled.
    val scale = minOf(reqWidth.toFloat() / sampled.width, reqHeight.toFloat() / sampled.height)
    if (scale >= 1f) return sampled
    val scaled = Bitmap.createScaledBitmap(sampled, (sampled.width * scale).toInt(), (sampled.height * scale).toInt(), true)
    // createScaledBitmap can return the same bitmap, and that one must not be recycled.
    if (scaled !== sampled) sampled.recycle()
    return scaled
}
