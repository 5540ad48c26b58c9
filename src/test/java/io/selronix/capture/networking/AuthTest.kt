/*
 * Tests sign-in, a refused sign-in and the app's reaction to a 401 against the local API server,
 * through CaptureRule and objects from Koin. Each test makes UserAPI calls and calls settle()
 * before reading the results. The stored user row is read directly, as a later start would find
 * it.
 */
package io.selronix.capture.networking

import io.selronix.capture.CaptureRule
import io.selronix.capture.activities.login.WelcomeActivity
import io.selronix.capture.database.CaptureDB
import io.selronix.capture.repo.UserAPI
import io.selronix.capture.startup.MainActivity
import io.selronix.capture.startup.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {

    @get:Rule
    val app = CaptureRule()

    /**
     * Blocks on the IO dispatcher for the DAO call; null means no row is marked logged in.
     */
    private fun loggedInRow() = app.koin<CaptureDB>().let { db -> runBlocking(Dispatchers.IO) { db.userDao().fetchLoggedIn() } }

    @Test
    fun signInSavesTheSessionAndLaterCallsCarryItsToken() {
        app.signIn()

        val user = app.koin<Session>().userRepo.currentUser()!!
        val saved = loggedInRow()!!
        assertEquals("user-1", saved.id)
        // The row keeps the token only in encrypted form, so it must differ from the one in
        // memory.
        assertNotEquals(user.accessToken, saved.encryptedAccessToken)

        val account = app.koin<UserAPI>().getAccountInfo()
        app.settle()
        assertEquals("Ana", account.data.value?.firstName)
    }

    @Test
    fun wrongPasswordFailsWithTheServersMessage() {
        val response = app.koin<UserAPI>().authenticate(CaptureRule.EMAIL, "wrong")
        app.settle()

        val state = response.networkState.value!!
        assertEquals(Status.FAILED, state.status)
        assertEquals(401, state.code)
        // The server's own error text follows the app's prefix, which carries the status code.
        assertEquals("Request failed (Error Code 401): Invalid e-mail or password", state.msg)
        assertFalse(app.koin<Session>().isLoggedIn())
    }

    @Test
    fun a401LogsOutAndOpensWelcomeAsANewTask() {
        app.signIn()
        val main = app.launch()
        assertTrue(main is MainActivity)
        app.settle()

        // Ending the server's sessions makes the next authorized call get 401.
        app.server.expireSessions()
        app.koin<UserAPI>().getAccountInfo()
        app.settle()

        assertFalse(app.koin<Session>().isLoggedIn())
        assertEquals(null, loggedInRow())
        val welcome = shadowOf(app.app).peekNextStartedActivity()
        assertEquals(WelcomeActivity::class.java.name, welcome.component?.className)
        // CLEAR_TASK makes the welcome screen replace the signed-in task, and the old main screen
        // is finishing.
        assertTrue(welcome.flags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(main.isFinishing)
    }
}
