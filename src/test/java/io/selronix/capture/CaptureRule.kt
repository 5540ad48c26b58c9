/*
 * A JUnit rule that, for each test, brings up the app with its real wiring against a local
 * ApiServer and tears it down afterwards. It also offers helpers that drive the app as a user and
 * the system would. apply orders the setup so that the API_URL property, Retrofit's platform and
 * the key store are in place before the lazily created CaptureApp first runs. launch, next and
 * rotate move between activities, while signIn, waitUntil and settle advance the main looper as
 * OkHttp threads finish. reset clears the static state that Koin, WorkManager and androidx.startup
 * keep between tests in one JVM.
 */
package io.selronix.capture

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import io.selronix.capture.database.CaptureDB
import io.selronix.capture.database.PDUser
import io.selronix.capture.keystore.AndroidKeyStoreStandIn
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.repo.UserAPI
import io.selronix.capture.server.ApiServer
import io.selronix.capture.startup.di.API_URL
import io.selronix.capture.startup.CaptureApp
import io.selronix.capture.startup.LauncherActivity
import io.selronix.capture.startup.Session
import okhttp3.OkHttpClient
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Runs one test against the app as it starts on a device: a fresh stand-in server on a free
 * 127.0.0.1 port, the app's API URL setting pointed at it, a fresh key store stand-in, the real
 * CaptureApp (created lazily, on first use: robolectric.properties sets lazyApplication=ON) and
 * Retrofit calling back on the main thread. Use it as `@get:Rule val app = CaptureRule()` in a
 * RobolectricTestRunner test.
 */
class CaptureRule : TestRule {

    /**
     * Defaults for signIn; AccountTest also looks this email up on the server.
     */
    companion object {
        const val EMAIL = "ana@brightlens.example"
        const val PASSWORD = "Shutter-2026"
    }

    /**
     * A new ApiServer is made for each test in evaluate and closed after it.
     */
    lateinit var server: ApiServer
        private set

    /** The running CaptureApp; the first read creates it (and runs its onCreate). */
    val app: CaptureApp get() = (RuntimeEnvironment.getApplication() as CaptureApp).also { startProviders() }

    /**
     * JUnit makes a new rule instance for each test, so the providers start once per test.
     */
    private var providersStarted = false

    /**
     * Robolectric creates no content provider by itself: start the manifest's androidx.startup
     * provider (WorkManager's initializer) and Picasso's (its context) once, as the system does when
     * the app's process starts.
     */
    private fun startProviders() {
        // Repeated reads of app must not set the providers up again.
        if (providersStarted) return
        providersStarted = true
        Robolectric.setupContentProvider(InitializationProvider::class.java, "io.selronix.capture.androidx-startup")
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "io.selronix.capture.com.squareup.picasso")
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            // Runs first to clear whatever an earlier test in the same JVM left behind, even if
            // that test's teardown stopped part way.
            reset()
            // Must run before anything loads retrofit2.Platform, so it comes before the app can be
            // created.
            retrofitCallsBackOnMainThread()
            AndroidKeyStoreStandIn.install()
            server = ApiServer()
            // Set before any read of app, since CaptureApp is created only on that first read.
            System.setProperty(API_URL, server.url)
            try {
                base.evaluate()
            } finally {
                // Teardown runs even when the test fails: the database is closed and Koin stopped
                // before the server goes away.
                reset()
                server.close()
                System.clearProperty(API_URL)
            }
        }
    }

    /** An object from the app's Koin container. */
    inline fun <reified T : Any> koin(): T = app.let { GlobalContext.get().get() }

    /**
     * Starts LauncherActivity as the launcher does, lets its one-second delay pass and returns the
     * activity it opened (WelcomeActivity or MainActivity).
     */
    fun launch(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, LauncherActivity::class.java.name)
        // setup() takes the activity through create, start, resume and visible.
        Robolectric.buildActivity(LauncherActivity::class.java, intent).setup()
        // Advances the main looper's clock by one second so the delayed start runs; next then
        // takes the intent it fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return next()
    }

    private var shown: ActivityController<out Activity>? = null

    /** Creates and shows the activity the app started last (as the system would), and returns it. */
    fun next(): Activity {
        // nextStartedActivity removes the intent it returns, so each started activity is shown
        // only once.
        val intent = shadowOf(app).nextStartedActivity ?: error("the app started no activity")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        // The controller is kept so rotate can recreate this activity later.
        val activity = Robolectric.buildActivity(cls, intent).setup().also { shown = it }.get()
        idle()
        return activity
    }

    /** Re-creates the activity next() showed last, from its saved state, as a rotation does; returns the new one. */
    fun rotate(): Activity = shown!!.recreate().get().also { idle() }

    /** Signs in through the app's own plumbing (UserAPI → Session.loginWithUser), as SignInViewModel does. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD) {
        val response = koin<UserAPI>().authenticate(email, password)
        // The wait ends once networkState is no longer LOADING, whether the call succeeded or
        // failed.
        waitUntil("sign-in") { response.networkState.value != NetworkState.LOADING }
        // A failed or refused sign-in gives no user, and the test stops with the final network
        // state in the message.
        val user = PDUser.fromAuthResponse(response.data.value) ?: error("sign-in failed: ${response.networkState.value}")
        koin<Session>().loginWithUser(user)
        idle()
    }

    /** Runs what is due on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Keeps the main looper running (as on a device) until [condition] holds; fails after [timeoutMs]. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // Each round idles the looper before testing, and the deadline is checked only after a
        // failed test, so a condition met on the last round still passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The short sleep lets OkHttp's worker threads make progress between rounds.
            Thread.sleep(10)
        }
    }

    /** Waits until the app's HTTP calls have finished and their callbacks have run on the main thread. */
    fun settle() {
        val dispatcher = koin<OkHttpClient>().dispatcher
        waitUntil("network calls") {
            // All three must hold at once: no running call, no queued call, and no pending
            // main-thread message such as a Retrofit callback posted by a call that has just
            // ended.
            dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle
        }
    }

    /** The texts of the visible TextViews (and buttons) on the activity's screen, top to bottom. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // A hidden view hides its whole subtree, so its children are skipped as well.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE) for real pixels). */
    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates the file's missing parent directories.
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Retrofit picks its main-thread callback executor only when java.vm.name is "Dalvik", once, when
     * its Platform class loads: let it load (in this sandbox) under that name, as on a device.
     */
    private fun retrofitCallsBackOnMainThread() {
        val vmName = System.getProperty("java.vm.name")
        // The property is swapped only while Platform loads and its get() runs; finally restores
        // the real name even if loading fails.
        System.setProperty("java.vm.name", "Dalvik")
        val platform = try {
            Class.forName("retrofit2.Platform", true, javaClass.classLoader).getDeclaredMethod("get")
                .apply { isAccessible = true }.invoke(null)
        } finally {
            System.setProperty("java.vm.name", vmName)
        }
        // Platform is initialised once per class loader, so if it was loaded before the swap it
        // keeps its non-Android platform and this check fails.
        check(platform.javaClass.simpleName == "Android") { "Retrofit was loaded before CaptureRule ran in this sandbox" }
    }

    /** Forgets what a previous test's app left in static state (Koin, WorkManager), so that the next app starts afresh. */
    private fun reset() {
        // The database is closed while Koin can still hand it out; getOrNull makes this do nothing
        // when no app was started.
        GlobalContext.getOrNull()?.getOrNull<CaptureDB>()?.close()
        stopKoin()
        // WorkManager keeps its instance in static fields; clearing them makes the next app's
        // initializer create a new one instead of reusing one bound to the old application.
        val workManager = Class.forName("androidx.work.impl.WorkManagerImpl")
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            workManager.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // androidx.startup remembers what it initialised: forget it so the next app's provider runs again
        Class.forName("androidx.startup.AppInitializer").getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}
