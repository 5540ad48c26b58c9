/*
 * Helpers for files, photos and LiveData: quiet closing, turning exceptions into null, an
 * overwriting copy, subject JSON, JPEG writing with JSON embedded and a combiner of two LiveData
 * sources.
 */
package io.selronix.capture

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.selronix.capture.database.Subject
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

fun Closeable?.closeQuietly() {
    try {
        // A null receiver does nothing; a failing close is ignored.
        this?.close()
    } catch (e: Exception) {
    }
}

fun Context.showErrorMessage(@StringRes id: Int) {
    Toast.makeText(this, id, Toast.LENGTH_LONG).show()
}

inline fun <T> tryOrNull(block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    null
}

/**
 * Copies this file's bytes over [dest].
 */
fun File.copyFile(dest: File) {
    // true replaces an existing dest instead of throwing.
    copyTo(dest, true)
}

fun Subject.buildJson(): String = Subject.gson.toJson(this)

/**
 * Writes the bitmap as a JPEG to [path] and keeps [json] in the file's EXIF user comment. Throws
 * when either write fails.
 */
fun Bitmap.writeToPath(path: String, json: String?, quality: Int) {
    FileOutputStream(path).use {
        if (!compress(Bitmap.CompressFormat.JPEG, quality, it)) throw IllegalStateException("JPEG not written: $path")
    }
    // EXIF is written only after the JPEG stream has closed, because ExifInterface rereads and
    // rewrites the finished file at path; with null json the file gets no user comment.
    if (json != null) {
        val exif = ExifInterface(path)
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, json)
        exif.saveAttributes()
    }
}

/**
 * Emits combiner(latest of this, latest of other) whenever either source changes.
 */
fun <A, B, R> LiveData<A>.combineLatest(other: LiveData<B>, combiner: (A?, B?) -> R): MediatorLiveData<R> {
    val result = MediatorLiveData<R>()
    // Until the other source has a value, combiner receives null for it; the result observes its
    // sources only while it has active observers.
    result.addSource(this) { result.value = combiner(it, other.value) }
    result.addSource(other) { result.value = combiner(value, it) }
    return result
}
