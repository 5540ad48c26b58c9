/*
 * Restores the logged-in user at construction, first from the repository and otherwise by moving
 * one out of the older Hawk keys into the database, then registers that user with Intercom. The
 * logout actions in clear, loginWithUser and logout all run clear first. After clear,
 * loginWithUser stores the new user and logout leaves none. Each then tells every registered
 * SessionCallback. The callback set is locked on itself for every access. The Authorization header
 * comes from the current user's token, or from the Hawk token when there is none.
 */
package io.selronix.capture.startup

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.orhanobut.hawk.Hawk
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.selronix.capture.PDUtility
import io.selronix.capture.common.doLogoutActions
import io.selronix.capture.common.logNull
import io.selronix.capture.database.CaptureDB
import io.selronix.capture.database.PDUser
import io.selronix.capture.repo.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Owns the logged-in user. On construction it restores that user from the repository, or builds
 * one from the older Hawk keys, and then signs that user in to Intercom.
 */
class Session(
    val context: Context,
    val prefs: SharedPreferences,
    val gson: Gson,
    val db: CaptureDB,
    val userRepo: UserRepository
) {

    /**
     * A Set, so adding an equal callback a second time keeps one entry; addCallback, loginWithUser
     * and logout all lock on this set.
     */
    private val callbacks = mutableSetOf<SessionCallback>()

    /**
     * When a user already exists, the new callback gets onSessionCreated at once, under the same
     * lock, so a listener added after login still hears about the session.
     */
    fun addCallback(callback: SessionCallback) {
        synchronized(callbacks) {
            callbacks.add(callback)
            if (exists()) {
                callback.onSessionCreated(this)
            }
        }
    }

    init {
        // Hawk has to be built before buildUserFromHawk reads from it below.
        Hawk.init(context).build()

        var user = userRepo.fetchLoggedInUser()
        // The older Hawk keys are read only when the repository has no logged-in user.
        if (user == null) user = buildUserFromHawk()
        // Runs even when both sources gave null, so the repository's current user is then null and
        // Intercom is not called.
        userRepo.setCurrentUser(user)
        user?.let { loginIntercom(it) }
    }

    fun getAuthorizationHeader(): Pair<String, String>? {
        // The current user's token is used first and the raw Hawk token second. Returns null when
        // neither exists.
        val token = fetchAccessToken() ?: Hawk.get<String?>(AUTHORIZATION_TOKEN)
        ?: return null
        return Pair("Authorization", "Bearer $token")
    }

    fun isLoggedIn(): Boolean = userRepo.currentUser() != null

    /**
     * Locks on this Session. The current user is flagged logged out and saved with an empty
     * accessToken, then dropped from the repository. doLogoutActions runs whether or not a user
     * existed; runBlocking holds the caller until the update ends.
     */
    private fun clear() {
        synchronized(this) {
            userRepo.currentUser()?.let {
                it.isLoggedIn = false
                runBlocking(Dispatchers.IO) { db.userDao().update(it.copy(accessToken = "")) }
                userRepo.setCurrentUser(null)
            }

            doLogoutActions(prefs)
        }
    }

    /**
     * Same check as isLoggedIn.
     */
    fun exists(): Boolean = isLoggedIn()

    fun fetchAccessToken(): String? = userRepo.currentUser()?.accessToken

    /**
     * Runs only when USER, STUDIO and AUTHORIZATION_TOKEN are all present. Blank or unparsable
     * JSON, or a null token, returns null and leaves Hawk as it was. On success the database row
     * gets an empty accessToken, while the returned object keeps its own.
     */
    fun buildUserFromHawk(): PDUser? {
        if (Hawk.contains(USER) && Hawk.contains(STUDIO) && Hawk.contains(AUTHORIZATION_TOKEN)) {
            val userJson: String = Hawk.get(USER)
            // An empty string or a JsonSyntaxException becomes null, which ends the move through
            // the elvis return.
            val oldUser: OldUser = logNull(
                if (userJson.isNotEmpty()) {
                    try {
                        PDUtility.gsonShared.fromJson(userJson, OldUser::class.java)
                    } catch (e: JsonSyntaxException) {
                        print(e.localizedMessage)
                        null
                    }
                } else null,
                "OldUser"
            ) ?: return null

            val studioJson: String = Hawk.get(STUDIO)
            val oldStudio: OldStudio = logNull(
                if (studioJson.isNotEmpty()) {
                    try {
                        PDUtility.gsonShared.fromJson(studioJson, OldStudio::class.java)
                    } catch (e: JsonSyntaxException) {
                        print(e.localizedMessage)
                        null
                    }
                } else null,
                "OldStudio"
            ) ?: return null

            val oldAccessToken = logNull(Hawk.get<String>(AUTHORIZATION_TOKEN), "authToken") ?: return null

            val user = PDUser(
                oldUser.id,
                oldStudio.id,
                oldAccessToken,
                "",
                oldUser.isSelronix,
                oldUser.firstName,
                oldUser.lastName,
                oldUser.email,
                oldUser.phone,
                oldUser.createdAt,
                oldUser.updatedAt,
                true
            )
            // Called before the insert, so the saved row reflects encryptAccessToken; only the
            // encrypted token is stored.
            user.encryptAccessToken()

            runBlocking(Dispatchers.IO) {
                userRepo.db.userDao().insert(user.copy(accessToken = ""))
            }

            // Clears every Hawk entry, not just the three keys. Because it comes after the insert,
            // an earlier return leaves the keys for the next start.
            Hawk.deleteAll()

            return user
        }

        return null
    }

    /**
     * clear runs first, so the previous user is logged out and doLogoutActions runs before the new
     * user is saved and made current.
     */
    fun loginWithUser(user: PDUser) {
        clear()

        user.isLoggedIn = true
        userRepo.updateUser(user)
        userRepo.setCurrentUser(user)
        loginIntercom(user)

        synchronized(callbacks) {
            for (callback in callbacks) {
                callback.onSessionCreated(this)
            }
        }
    }

    /**
     * Identifies the Intercom user by user.id, then sets the name from fullName and the email.
     */
    fun loginIntercom(user: PDUser) {
        val registration = Registration.create()
            .withUserId(user.id)

        Intercom.client().registerIdentifiedUser(registration)

        val userAttributes = UserAttributes.Builder()
            .withName(user.fullName())
            .withEmail(user.email)
            .build()

        Intercom.client().updateUser(userAttributes)
    }

    /**
     * Callbacks run after clear, so isLoggedIn is already false when onSessionClosed is called.
     */
    fun logout() {
        clear()

        synchronized(callbacks) {
            callbacks.forEach {
                it.onSessionClosed(this)
            }
        }

        Log.d("PDCapture", "Logout")
    }

    companion object {
        private const val USER: String = "USER"
        private const val STUDIO: String = "STUDIO"
        private const val AUTHORIZATION_TOKEN: String = "AUTHORIZATION_TOKEN"
    }
}
