/*
 * Application entry point that sets up Intercom, the Koin dependency container and Sentry error
 * reporting when the process starts. It registers itself with the injected Session, so periodic
 * sync starts when a session is created and stops when it closes. It also holds a static copy of
 * the application context and a settable reference to the current activity.
 */
package io.selronix.capture.startup

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import io.intercom.android.sdk.Intercom
import io.selronix.capture.startup.di.apiModule
import io.selronix.capture.startup.di.appModule
import io.selronix.capture.startup.di.networkModule
import io.selronix.capture.startup.di.repositoryModule
import io.selronix.capture.startup.di.viewModelModule
import io.selronix.capture.sync.SyncHelper
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class CaptureApp : Application(), SessionCallback {

    companion object {
        /**
         * Static copy of the application context, assigned in onCreate and null until then.
         */
        var applicationContext: Context? = null
    }

    private val syncManager: SyncHelper by inject()
    private val session: Session by inject()
    var _current: AppCompatActivity? = null
    var currentActivity: AppCompatActivity?
        get() = _current
        set(value) {
            _current = value
        }
    var hasSeenJobList: Boolean = false

    override fun onCreate() {
        super.onCreate()
        CaptureApp.applicationContext = applicationContext
        Intercom.initialize(this,
            "<INTERCOM_API_KEY>",
            "<INTERCOM_APP_ID>")
        // Koin must be started before syncManager or session is read, because both are lazy
        // inject() lookups into these modules.
        startKoin {
            androidLogger(Level.NONE)
            androidContext(this@CaptureApp)
            modules(listOf(appModule, networkModule, apiModule, repositoryModule, viewModelModule))
        }

        // Reading session here triggers its lazy lookup, so this line has to follow startKoin.
        // Registering routes session events to the two overrides below.
        session.addCallback(this)

        SentryAndroid.init(this) {
            // The project's DSN goes here; Sentry rejects the "<SENTRY_DSN>" placeholder, and an empty DSN
            // leaves reporting off.
            it.dsn = ""
            it.environment = "Production Server"
            it.release = "99"
            // Debug-level events are not sent
            it.setBeforeSend { event, _ ->
                if (SentryLevel.DEBUG == event.level) null else event
            }
        }
    }

    /**
     * Periodic sync is tied to the session's lifetime: it stops when the session closes.
     */
    override fun onSessionClosed(session: Session) {
        syncManager.stopPeriodicSync()
    }

    /**
     * It restarts whenever a new session is created.
     */
    override fun onSessionCreated(session: Session) {
        syncManager.runPeriodicSync()
    }
}
