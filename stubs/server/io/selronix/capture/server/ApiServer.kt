// Stand-in for the app's REST API (https://api.service.example/; its 13 endpoints are listed in
// gaps/backend.md §0(d)), which can't be had here. A plain JDK HTTP server on 127.0.0.1 with Gson,
// holding real state loaded from api-data.json beside it (a studio, its photographers with their
// passwords, jobs with subjects) and changed by the calls; uploaded photos are kept and served back.
package io.selronix.capture.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID

class ApiServer(dataFile: File = DATA_FILE) : AutoCloseable {

    companion object {
        val DATA_FILE = File(System.getProperty("basedir", "."), "stubs/server/io/selronix/capture/server/api-data.json")

        /** Keys a client may set on a subject; id, job_id and the session photo are the server's. */
        private val SUBJECT_FIELDS = listOf("access_id", "upload_marker", "added_by", "first_name", "last_name",
            "student_id", "grade", "home_room", "period", "teacher_name", "track", "department", "school", "email",
            "email_2", "email_3", "phone", "subject_id", "sport_type", "team", "division", "league", "organization",
            "instructor", "coach", "position", "event", "session_start", "session_end", "absent", "other", "other_2",
            "other_3")
        private val USER_FIELDS = listOf("id", "phone", "email", "first_name", "last_name", "is_selronix",
            "updated_at", "created_at")
    }

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val studio: JsonObject
    private val photographers: List<JsonObject>
    private val jobs: List<JsonObject>
    private val subjectsByJob = mutableMapOf<String, MutableList<JsonObject>>()
    private val sessions = mutableMapOf<String, JsonObject>()      // bearer token -> photographer
    private val resetTokens = mutableMapOf<String, JsonObject>()   // reset token -> photographer
    private val photos = mutableMapOf<String, ByteArray>()         // photo path -> JPEG bytes
    private val failures = ArrayDeque<Pair<Int, String?>>()
    private var nextId = 1

    /** The base URL the app is pointed at. */
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        studio = data["studio"].asJsonObject
        photographers = data["photographers"].asJsonArray.map { it.asJsonObject }
        jobs = data["jobs"].asJsonArray.map { it.asJsonObject }
        for (job in jobs) {
            subjectsByJob[job["id"].asString] = job.remove("subjects").asJsonArray.map { s ->
                s.asJsonObject.apply { addProperty("job_id", job["id"].asString) }
            }.toMutableList()
        }
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
    }

    // ---- what tests look at and change ----

    @Synchronized fun subjects(jobId: String): List<JsonObject> = subjectsByJob[jobId].orEmpty().map { it.deepCopy() }

    @Synchronized fun photographer(email: String): JsonObject? = findPhotographer(email)?.deepCopy()

    /** The JPEG last uploaded for the subject, as served at its session_photo_url. */
    @Synchronized fun photo(subjectId: String): ByteArray? =
        photos.entries.firstOrNull { it.key.startsWith("photos/$subjectId/") }?.value

    /** The reset token recorded by the last forgot-password call for this e-mail. */
    @Synchronized fun resetToken(email: String): String? =
        resetTokens.entries.lastOrNull { it.value["email"].asString.equals(email, true) }?.key

    /** Ends every signed-in session: later calls with those tokens get 401. */
    @Synchronized fun expireSessions() = sessions.clear()

    /** The next API call answers with this HTTP status and an error body (JSON, or [page] as HTML) instead of its result. */
    @Synchronized fun failNext(code: Int, page: String? = null) = failures.addLast(code to page)

    override fun close() = http.stop(0)

    // ---- the API ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            val p = path.split('/')
            val method = ex.requestMethod
            if (method == "GET" && p[0] == "photos") {
                val bytes = photos[path] ?: return error(ex, 404, "not_found", "Photo not found")
                return send(ex, 200, bytes, "image/jpeg")
            }
            failures.removeFirstOrNull()?.let { (code, page) ->
                return if (page != null) send(ex, code, page.toByteArray(), "text/html")
                else error(ex, code, "failure", "The server failed ($code)")
            }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                .let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }
            when {
                method == "POST" && path == "school-photographers/authenticate" -> {
                    val user = findPhotographer(body.str("email"))
                        ?.takeIf { it["password"].asString == body.str("password") }
                        ?: return error(ex, 401, "invalid_credentials", "Invalid e-mail or password")
                    val token = "tok-" + UUID.randomUUID()
                    sessions[token] = user
                    json(ex, 200, JsonObject().apply {
                        addProperty("jwt", token)
                        add("user", oldUser(user))
                        add("studio", JsonObject().apply { add("id", studio["id"]) })
                    })
                }
                method == "POST" && path == "studios/forgot-password" -> {
                    val user = findPhotographer(body.str("email"))
                        ?: return error(ex, 404, "not_found", "User not found")
                    resetTokens[UUID.randomUUID().toString().replace("-", "")] = user
                    json(ex, 200, JsonObject())
                }
                method == "POST" && path == "studios/reset-password" -> {
                    val user = resetTokens.remove(body.str("token"))
                        ?: return error(ex, 404, "not_found", "This reset link has expired")
                    user.addProperty("password", body.str("password"))
                    json(ex, 200, JsonObject())
                }
                else -> {
                    val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
                        ?: return error(ex, 401, "unauthorized", "Your session has ended")
                    authorized(ex, method, p, body, user)
                }
            }
        } catch (e: Exception) {
            error(ex, 500, "server_error", e.toString())
        } finally {
            ex.close()
        }
    }

    private fun authorized(ex: HttpExchange, method: String, p: List<String>, body: JsonObject, user: JsonObject) {
        val jobSubjects = if (p[0] == "jobs" && p.size > 1) subjectsByJob[p[1]] else null
        when {
            p == listOf("users", "self") && method == "GET" -> json(ex, 200, oldUser(user))
            p == listOf("users", "self") && method == "POST" -> {
                for (key in listOf("first_name", "last_name", "email")) user.add(key, body[key])
                json(ex, 200, oldUser(user))
            }
            p == listOf("jobs") && method == "GET" ->
                json(ex, 200, gson.toJsonTree(jobs.filter { it["studio_id"] == user["studio_id"] }))
            p[0] == "jobs" && jobSubjects == null -> error(ex, 404, "not_found", "Job not found")
            p.size == 2 && p[0] == "subjects" && method == "PUT" -> removePhoto(ex, p[1])
            jobSubjects == null -> error(ex, 404, "not_found", "No such endpoint")
            p.size == 2 && method == "GET" -> json(ex, 200, jobs.first { it["id"].asString == p[1] })
            p.getOrNull(2) != "subjects" -> error(ex, 404, "not_found", "No such endpoint")
            p.size == 3 && method == "GET" -> json(ex, 200, gson.toJsonTree(jobSubjects))
            p.size == 3 && method == "POST" -> {
                if (isCreated(jobSubjects, body)) return error(ex, 422, "duplicate", "This subject was already created")
                json(ex, 200, create(p[1], body))
            }
            p.size == 4 && p[3] == "bulk-create" && method == "POST" -> {
                val list = body["subjects"].asJsonArray.map { it.asJsonObject }
                if (list.any { isCreated(jobSubjects, it) }) return error(ex, 422, "duplicate", "Some subjects were already created")
                json(ex, 200, gson.toJsonTree(list.map { create(p[1], it) }))
            }
            p.size == 4 && method == "PUT" -> {
                val subject = jobSubjects.firstOrNull { it["id"].asString == p[3] }
                    ?: return error(ex, 404, "not_found", "Subject not found")
                if (body.has("session_photo_attachment")) {
                    body["session_photo_attachment"].takeIf { it.isJsonObject }?.asJsonObject?.let { attachPhoto(subject, it) }
                } else {
                    SUBJECT_FIELDS.filter { body.has(it) }.forEach { subject.add(it, body[it]) }
                }
                json(ex, 200, subject)
            }
            else -> error(ex, 404, "not_found", "No such endpoint")
        }
    }

    private fun removePhoto(ex: HttpExchange, subjectId: String) {
        val subject = subjectsByJob.values.flatten().firstOrNull { it["id"].asString == subjectId }
            ?: return error(ex, 404, "not_found", "Subject not found")
        photos.keys.removeIf { it.startsWith("photos/$subjectId/") }
        subject.addProperty("session_photo_url", "")
        subject.addProperty("session_photo_filename", "")
        json(ex, 200, subject)
    }

    private fun isCreated(jobSubjects: List<JsonObject>, subject: JsonObject): Boolean {
        val marker = subject.str("upload_marker") ?: return false
        return jobSubjects.any { it.str("upload_marker") == marker }
    }

    private fun create(jobId: String, body: JsonObject): JsonObject {
        val subject = JsonObject()
        subject.addProperty("id", "srv-${nextId++}")
        subject.addProperty("job_id", jobId)
        SUBJECT_FIELDS.filter { body.has(it) }.forEach { subject.add(it, body[it]) }
        subjectsByJob.getValue(jobId).add(subject)
        return subject
    }

    private fun attachPhoto(subject: JsonObject, attachment: JsonObject) {
        val id = subject["id"].asString
        val name = attachment.str("filename") ?: "$id.jpeg"
        val content = attachment.str("content") ?: ""
        photos.keys.removeIf { it.startsWith("photos/$id/") }
        photos["photos/$id/$name"] = Base64.getDecoder().decode(content.substringAfter("base64,"))
        subject.addProperty("session_photo_filename", name)
        subject.addProperty("session_photo_url", url + "photos/$id/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"))
    }

    private fun findPhotographer(email: String?) = photographers.firstOrNull { it["email"].asString.equals(email, true) }

    private fun oldUser(user: JsonObject) = JsonObject().apply { USER_FIELDS.forEach { add(it, user[it]) } }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun error(ex: HttpExchange, code: Int, error: String, localized: String) =
        json(ex, code, JsonObject().apply { addProperty("error", error); addProperty("error_localized", localized) })

    private fun json(ex: HttpExchange, code: Int, body: JsonElement) =
        send(ex, code, gson.toJson(body).toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
