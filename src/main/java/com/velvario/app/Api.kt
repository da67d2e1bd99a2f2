package com.velvario.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

/** Raw HTTP to the server, shared by the in-memory JSON calls and file downloads. */
object Api {
    /** Set by the UI shell; called when the server rejects the session so we can drop
     *  back to the login screen. */
    var onUnauthorized: (() -> Unit)? = null

    fun open(path: String, method: String, body: Any?): HttpURLConnection {
        // A path starting with "/" replaces the base's path, and an absolute URL replaces the base
        // entirely.
        val url = URL(URL(Store.base), path)
        val c = url.openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15000
        c.readTimeout = 25000
        Store.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // Writing the body sends the request here, so the status is only read later in check.
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return c
    }

    /** Throws [ApiError] with the server's message (or a status-based one) for >=400.
     *  Also calls [onUnauthorized] on a 401 from anything but the login call. */
    fun check(c: HttpURLConnection, path: String) {
        val code = c.responseCode
        // A 401 from login means bad credentials, not an expired session. The callback runs before
        // the error is thrown.
        if (code == 401 && !path.endsWith("/api/login")) onUnauthorized?.invoke()
        if (code >= 400) {
            // The error stream can be null, and then the status-based message is used.
            val text = c.errorStream?.bufferedReader()?.readText().orEmpty()
            val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "Request failed ($code)"
            throw ApiError(msg, code)
        }
    }

    suspend fun json(path: String, method: String = "GET", body: JSONObject? = null): JsonValue =
        withContext(Dispatchers.IO) {
            val c = open(path, method, body)
            check(c, path)
            val text = c.inputStream.bufferedReader().use { it.readText() }
            // This runs after check, so error responses are never cached. The cache is keyed by
            // path alone.
            if (method == "GET") Store.cachePut(path, text)   // offline read cache
            // A body that isn't valid JSON yields JsonValue(null) instead of throwing.
            JsonValue(runCatching { JSONTokener(text).nextValue() }.getOrNull())
        }

    /** Download to a file, honouring the server's Content-Disposition filename. */
    suspend fun download(dir: File, path: String, fallback: String): Pair<File, String> =
        withContext(Dispatchers.IO) {
            val c = open(path, "GET", null)
            check(c, path)
            val cd = c.getHeaderField("Content-Disposition") ?: ""
            // Takes the first filename=, quoted or not, ending at a quote or semicolon.
            val name = Regex("filename=\"?([^\";]+)").find(cd)?.groupValues?.get(1) ?: fallback
            // Slashes, spaces and other characters become underscores, e.g. "a b/c.pdf" becomes
            // "a_b_c.pdf".
            val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val out = File(dir, safe)
            // Replaces any existing file with the same name in dir.
            c.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
            out to (c.contentType ?: "application/octet-stream")
        }

}
