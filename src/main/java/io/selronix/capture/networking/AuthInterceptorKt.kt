package io.selronix.capture.networking

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * T becomes the root of a fresh task. The current activity is then finished.
 */
inline fun <reified T : Activity> AppCompatActivity.startRootTaskActivity(vararg params: Pair<String, Any?>) {
	AnkoInternals.createIntent(this, T::class.java, params).apply {
		addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
				 Intent.FLAG_ACTIVITY_CLEAR_TASK)

		startActivity(this)
	}

	finishAfterTransition()
}
