/*
 * OkHttp interceptor that passes every request through unchanged and returns its response, but
 * reacts to a 401 status by ending the session. The logout runs on the main thread: it clears the
 * Session, logs out of Intercom, and, if an activity is showing, opens WelcomeActivity as a new
 * task and closes the current screen. startRootTaskActivity performs the same task-clearing
 * restart for any activity type.
 */
package io.selronix.capture.networking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import io.intercom.android.sdk.Intercom
import io.selronix.capture.activities.login.WelcomeActivity
import io.selronix.capture.startup.CaptureApp
import io.selronix.capture.startup.Session
import okhttp3.Interceptor
import okhttp3.Response
import org.jetbrains.anko.internals.AnkoInternals

// Intercepts 401s and logs the user out.
class AuthInterceptor(val session: Session) : Interceptor {
	/**
	 * Read once at construction; the !! throws if the application context is not yet set.
	 */
	private val context: Context = CaptureApp.applicationContext!!

	override fun intercept(chain: Interceptor.Chain): Response {
		val request = chain.request()
		val response = chain.proceed(request)

		val code = response.code
		val url = request.url.toString()

		if (code == 401) {
			uiThread {
				synchronized(this) {
					// Acting only while a session exists keeps a 401 with no signed-in user from
					// triggering logout or navigation.
					if (session.exists()) {
						session.logout()

						Intercom.client().logout()

						// Navigation needs the current activity; when the context is not a
						// CaptureApp or no activity is tracked, only the logout happens.
						context.let { if (it is CaptureApp) it else null }
							?.currentActivity?.apply {
								AnkoInternals.createIntent(this, WelcomeActivity::class.java, arrayOf())
									.apply {
										// Clear the back stack
										addFlags(
											Intent.FLAG_ACTIVITY_NEW_TASK or
											Intent.FLAG_ACTIVITY_CLEAR_TASK
										)

										startActivity(this)

										finishAfterTransition()
									}
							}
					}
				}
			}
		}

		return response
	}

	// Runs f on the main thread, immediately if already on it
	fun uiThread(f: () -> Unit): Boolean {
		// Returns true in both cases; the result of post is not checked.
		if (Looper.getMainLooper() === Looper.myLooper()) f()
		else Handler(Looper.getMainLooper()).post(f)
		return true
	}
}

/**
 * Starts T with the given pairs as extras, replacing the existing task so Back cannot return to
 * earlier screens, then finishes this activity.
 */
inline fun <reified T : Activity> AppCompatActivity.startRootTaskActivity(vararg params: Pair<String, Any?>) {
	AnkoInternals.createIntent(this, T::class.java, params).apply {
		addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
				 Intent.FLAG_ACTIVITY_CLEAR_TASK)

		startActivity(this)
	}

	finishAfterTransition()
}
