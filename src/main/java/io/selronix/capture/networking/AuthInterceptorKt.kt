package io.selronix.capture.networking

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.d_2
import ga.p_2
import m6.o_2

/**
 * T becomes the root of a fresh task. The current activity is then finished.
 */
inline fun <reified T : Activity> d_2.startRootTaskActivity(vararg params: o_2<String, Any?>) {
	p_2.a(this, T::class.java, params).apply {
		addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
				 Intent.FLAG_ACTIVITY_CLEAR_TASK)

		startActivity(this)
	}

	finishAfterTransition()
}
