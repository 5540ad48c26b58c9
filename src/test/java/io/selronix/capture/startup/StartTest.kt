/*
 * Tests which screen a start opens and what a later start restores: a user from Room with its
 * token kept only encrypted, and a user moved once from the old Hawk keys. nextStartSession builds
 * that later Session over the same storage for each test to read.
 */
package io.selronix.capture.startup

import com.orhanobut.hawk.Hawk
import io.selronix.capture.CaptureRule
import io.selronix.capture.activities.login.WelcomeActivity
import io.selronix.capture.database.CaptureDB
import io.selronix.capture.repo.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val app = CaptureRule()

    /** A second Session over the same database and Hawk store, as the next start builds it. */
    private fun nextStartSession(): Session {
        val db = app.koin<CaptureDB>()
        // Koin fills the two middle parameters by type. The UserRepository is new, so the user
        // must come from storage and not from the running session's repository.
        return Session(app.app, app.koin(), app.koin(), db, UserRepository(db))
    }

    /** The plain-token column of every stored user: only the encrypted token may be kept. */
    private fun storedPlainTokens(): List<String> =
        app.koin<CaptureDB>().openHelper.readableDatabase.query("SELECT accessToken FROM user_table").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    @Test
    fun signedOutStartOpensWelcome() {
        assertTrue(app.launch() is WelcomeActivity)
    }

    @Test
    fun signedInStartOpensMain() {
        app.signIn()
        assertTrue(app.launch() is MainActivity)
    }

    @Test
    fun sessionIsRestoredFromRoomAfterSignInAndGoneAfterLogout() {
        app.signIn()
        val token = app.koin<Session>().fetchAccessToken()

        val restored = nextStartSession()
        assertEquals("user-1", restored.userRepo.currentUser()?.id)
        assertEquals("Bearer $token", restored.getAuthorizationHeader()?.second)
        assertEquals(listOf(""), storedPlainTokens())

        app.koin<Session>().logout()
        // Logout leaves the row in the table, as the next read shows, but the row no longer counts
        // as logged in.
        assertFalse(nextStartSession().isLoggedIn())
        assertEquals(listOf(""), storedPlainTokens())
    }

    @Test
    fun legacyHawkUserIsMovedToRoomOnce() {
        // Hawk must be initialized before put; the test relies on reading app.app for that.
        app.app
        Hawk.put("USER", """{"id":"user-2","phone":"555-0102","email":"ben@brightlens.example","first_name":"Ben",
            "last_name":"Okafor","is_selronix":false,"updated_at":"u","created_at":"c"}""")
        Hawk.put("STUDIO", """{"id":"studio-1"}""")
        Hawk.put("AUTHORIZATION_TOKEN", "legacy-token")

        val migrated = nextStartSession()
        assertEquals("Ben Okafor", migrated.userRepo.currentUser()?.fullName())
        assertEquals("Bearer legacy-token", migrated.getAuthorizationHeader()?.second)
        // Migration deletes the USER key, so the next start below must find the user in Room
        // alone.
        assertFalse(Hawk.contains("USER"))

        val fromRoom = nextStartSession().userRepo.currentUser()
        assertEquals("user-2", fromRoom?.id)
        // The token reads back although the plain column is empty, so it comes from the encrypted
        // copy.
        assertEquals("legacy-token", fromRoom?.accessToken)
        assertEquals(listOf(""), storedPlainTokens())
    }

    @Test
    fun incompleteLegacyHawkStoreRestoresNoUserButItsTokenIsStillSent() {
        app.app
        Hawk.put("USER", """{"id":"user-2"}""")
        Hawk.put("AUTHORIZATION_TOKEN", "legacy-token")
        val session = nextStartSession()
        // A USER holding only an id restores no user, yet AUTHORIZATION_TOKEN alone still fills
        // the header.
        assertNull(session.userRepo.currentUser())
        assertEquals("Bearer legacy-token", session.getAuthorizationHeader()?.second)
    }
}
