/*
 * Tests three ways the app gets API results: a model whose networkState carries failures,
 * APIRequest callbacks that canceled silences, and apiCall, which returns the body or throws
 * ApiException. Failures come from failNext() or a closed server. Results are read only after
 * settle() or waitUntil().
 */
package io.selronix.capture.networking

import io.selronix.capture.CaptureRule
import io.selronix.capture.database.Subject
import io.selronix.capture.repo.UserAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {

    @get:Rule
    val app = CaptureRule()

    @Test
    fun liveModelCallbackReportsNotFoundAndTransportFailures() {
        val unknown = app.koin<UserAPI>().resetPassword("nobody@example.com")
        app.settle()
        // An unknown e-mail gets 404, which is shown as "Not found" rather than the server's "User
        // not found" text.
        assertEquals(NetworkState.error("Not found", 404, null), unknown.networkState.value)

        // A closed server gives no HTTP status, so the code is 0. The failure has no fixed arrival
        // time, hence waitUntil.
        app.server.close()
        val unreachable = app.koin<UserAPI>().resetPassword(CaptureRule.EMAIL)
        app.waitUntil("failure") { unreachable.networkState.value?.status == Status.FAILED }
        assertEquals(0, unreachable.networkState.value?.code)
    }

    @Test
    fun apiRequestCallsBackUnlessCanceled() {
        app.signIn()
        val api = app.koin<JobsApi>()
        val results = mutableListOf<Any>()

        fun request() = APIRequest(api.getJobById("job-1"), onSuccess = { results += it.name }, onError = { results += it })

        request()
        app.settle()
        app.server.failNext(500)
        request()
        app.settle()
        // It is canceled as soon as it is made, so neither callback may run: only two results are
        // expected.
        request().canceled = true
        app.settle()

        assertEquals(2, results.size)
        assertEquals("Maple Grove Elementary", results[0])
        val error = results[1] as NetworkState
        assertEquals(500, error.code)
        assertEquals("Request failed (Error Code 500): The server failed (500)", error.msg)
    }

    @Test
    fun apiCallResumesWithTheBodyOrAnApiExceptionCarryingTheServersError() {
        app.signIn()
        val api = app.koin<JobsApi>()
        fun <T : Any> call(block: () -> retrofit2.Call<T>): Result<T> {
            // apiCall suspends, so it runs in an IO coroutine. runCatching turns its ApiException
            // into a Result, and await is called only once the coroutine has completed.
            val deferred = GlobalScope.async(Dispatchers.IO) { runCatching { app.app.apiCall(block) } }
            app.waitUntil("apiCall") { deferred.isCompleted }
            return runBlocking { deferred.await() }
        }

        assertEquals(3, call { api.getStudents("job-1") }.getOrThrow().size)

        val twice = CreateSubjectsData(listOf(Subject(id = "m1", uploadMarker = "m1", firstName = "Ava")))
        call { api.createStudents("job-1", twice) }.getOrThrow()
        val duplicate = call { api.createStudents("job-1", twice) }.exceptionOrNull() as ApiException
        assertEquals(422, duplicate.code)
        assertEquals("Some subjects were already created", duplicate.errorData)

        // A 404 gives the fixed message and no errorData, unlike the 422 above, whose errorData is
        // the server's text.
        val missing = call { api.getStudents("job-9") }.exceptionOrNull() as ApiException
        assertEquals("Not found", missing.message)
        assertNull(missing.errorData)

        // The server answers with an HTML error page instead of JSON, and errorData keeps the body
        // as sent.
        app.server.failNext(502, "<html><body>Bad Gateway</body></html>")
        val page = call { api.getStudents("job-1") }.exceptionOrNull() as ApiException
        assertEquals(502, page.code)
        assertEquals("<html><body>Bad Gateway</body></html>", page.errorData)
    }
}
