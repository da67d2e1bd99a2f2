/*
 * Tests the app's JsonValue, money, Store's file cache and Api.check directly on the JVM, with no
 * activity and no server.
 */
package com.velvario.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the jobs that the screens' tests don't reach; plain JVM, no Robolectric. */
class RulesTest {
    @Test fun jsonValueReadsFieldsDefensively() {
        // Covers null, a missing key, indexing into a string, numeric text, a whole double, an int
        // read as a boolean and a list holding null.
        val j = JsonValue(JSONObject("""{"a":null,"n":"2.5","w":3.0,"t":"x","b":1,"l":[1,null],"number":"P-1"}"""))
        assertTrue(j["a"].isNull && j["missing"].isNull && j["t"]["deeper"].isNull)
        assertEquals(2.5, j["n"].num!!, 0.0)
        assertNull(j["t"].num)
        // 3.0 is expected back as "3", with no fraction.
        assertEquals("3", j["w"].str)
        assertTrue(j["b"].bool)
        assertFalse(j["t"].bool)
        assertEquals(2, j["l"].list.size)
        assertTrue(j["l"].list[1].isNull)
        // There is no id key, so id is expected to come from number.
        assertEquals("P-1", j.id)
        // Keys are expected sorted, not in insertion order.
        assertEquals(listOf("a", "b", "l", "n", "number", "t", "w"), j.keys)
        assertEquals("$1,234.50", money(1234.5))
    }

    @Test fun cacheFilesAreNamedByPathAndBadJsonReadsAsNothing() {
        Store.cacheDir = Files.createTempDirectory("cache").toFile()
        Store.cachePut("/a", "[1]")
        // The file name is derived from the path; this pins the name made for "/a".
        assertTrue(File(Store.cacheDir, "L2E=").exists())
        assertEquals(1, Store.cacheGet("/a")!!.list.size)
        Store.cachePut("/b", "{broken")
        // Unparseable JSON reads as null, like a missing file.
        assertNull(Store.cacheGet("/b"))
        assertNull(Store.cacheGet("/never"))
        Store.cacheClear()
        assertTrue(Store.cacheDir.listFiles()!!.isEmpty())
    }

    @Test fun checkGivesTheServersMessageOrTheStatusAndDropsOnlyNonLoginSessions() {
        var dropped = 0
        Api.onUnauthorized = { dropped++ }
        // A connection that never connects and reports a fixed code and error body, so check runs
        // without a network.
        fun fails(code: Int, body: String?, path: String) = assertThrows(ApiError::class.java) {
            Api.check(object : HttpURLConnection(URL("http://localhost/")) {
                override fun getResponseCode() = code
                override fun getErrorStream() = body?.byteInputStream()
                override fun connect() {}
                override fun disconnect() {}
                override fun usingProxy() = false
            }, path)
        }.message
        // A 401 on the login path gives the server's error text and must not drop the session.
        assertEquals("Wrong", fails(401, """{"error":"Wrong"}""", "/api/login"))
        assertEquals(0, dropped)
        // A body that isn't JSON falls back to the status code in the message.
        assertEquals("Request failed (500)", fails(500, "<html>", "/api/balance"))
        assertEquals("Request failed (401)", fails(401, null, "/api/balance"))
        // Only the 401 on a non-login path called onUnauthorized.
        assertEquals(1, dropped)
    }
}
