/*
 * Data-layer helpers: inline wrappers that turn an exception into a logged null, a URL download,
 * merging a server list into a local one, and string encryption. encryptString and decryptString
 * share tokenKey, which creates the AES key in the Android key store on first use and finds it by
 * KEY_ALIAS afterwards. Text encrypted on one run therefore decrypts on a later one for as long as
 * that key stays in the store.
 */
package io.selronix.capture

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.URL
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

private const val KEY_ALIAS = "capture_token_key"

/**
 * An empty string gives null without running the block; whitespace-only text still counts as not
 * empty.
 */
inline fun <R> String.letIfNotEmpty(block: (String) -> R): R? = if (isNotEmpty()) block(this) else null

/**
 * Runs the block; an exception is logged with the tag and null is returned.
 */
inline fun <T> tryOrLog(tag: String = "", block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    Log.e("PDCapture", "tryOrLog $tag", e)
    null
}

/**
 * Like tryOrLog, but the failing input goes into the log message through its toString.
 */
inline fun <I, R> tryOrLogInput(input: I, block: (I) -> R): R? = try {
    block(input)
} catch (e: Exception) {
    Log.e("PDCapture", "tryOrLogInput $input", e)
    null
}

fun URL.downloadToFile(file: File) {
    // use closes both streams even when the copy throws; an existing file is overwritten.
    openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
}

/**
 * Merges a server list into this local list: items only on the server are added, items only here
 * are deleted, items on both that differ are the server item with the local one merged in.
 * onChange gets (added, deleted, modified); the result is the merged list in server order.
 */
fun <T : IOnlineModel<T>> List<T>.mergeNewData(newData: List<T>, onChange: (List<T>, List<T>, List<T>) -> Unit): List<T> {
    val added = mutableListOf<T>()
    val modified = mutableListOf<T>()
    // Walking newData rather than this list is what puts the result in server order; an unchanged
    // local item keeps its own instance.
    val merged = newData.map { item ->
        val local = firstOrNull { it.isSameInstanceAs(item) }
        when {
            local == null -> item.also { added.add(it) }
            // The merge works on a copy from copyModel rather than on the server item itself, and
            // the copy is reported as modified.
            local.isDiff(item) -> item.copyModel().also { it.merge(local); modified.add(it) }
            else -> local
        }
    }
    // Deleted items are only passed to onChange; they never appear in the returned list.
    val deleted = filter { local -> newData.none { it.isSameInstanceAs(local) } }
    onChange(added, deleted, modified)
    return merged
}

private fun tokenKey(): SecretKey {
    // load(null) must run before the AndroidKeyStore can be queried.
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build())
    // The new key is stored under KEY_ALIAS, so the lookup above finds it on later calls.
    return generator.generateKey()
}

/**
 * AES/GCM with a key kept in the Android key store; the result is base64 of iv + cipher text.
 * Null when the key store or the cipher fails.
 */
fun String.encryptString(): String? = tryOrLog("encryptString") {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, tokenKey())
    // The cipher chooses the IV at init; prefixing it to the cipher text, which ends in the GCM
    // tag, lets decryptString read it back.
    Base64.encodeToString(cipher.iv + cipher.doFinal(toByteArray()), Base64.NO_WRAP)
}

fun String.decryptString(): String? = tryOrLog("decryptString") {
    val bytes = Base64.decode(this, Base64.NO_WRAP)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The first 12 bytes are taken as the IV, with a 128-bit tag expected; altered or truncated
    // text fails in doFinal, and tryOrLog turns that into null.
    cipher.init(Cipher.DECRYPT_MODE, tokenKey(), GCMParameterSpec(128, bytes, 0, 12))
    String(cipher.doFinal(bytes, 12, bytes.size - 12))
}
