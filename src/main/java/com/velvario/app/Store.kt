/*
 * Store keeps session values in an encrypted preferences file and caches API response bodies as
 * files under the app cache directory. init must run first: it opens both preference files,
 * creates the cache folder and removes "api_base" from the plain file, and the lateinit fields
 * throw if read before then. Cache writes report failure as a Result, while missing or unparsable
 * entries read as null.
 */
package com.velvario.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import org.json.JSONTokener

/**
 * Local state: an EncryptedSharedPreferences file for the session plus a small
 * disk cache of API responses.
 */
object Store {
    lateinit var cacheDir: File
    private lateinit var securePrefs: SharedPreferences
    private lateinit var plain: SharedPreferences
    var base = BuildConfig.API_BASE

    /** Must be called once before anything reads Store. */
    fun init(c: Context) {
        val mk = MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        securePrefs = EncryptedSharedPreferences.create(
            c, "ri_secure", mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        plain = c.getSharedPreferences("ri", Context.MODE_PRIVATE)
        cacheDir = File(c.cacheDir, "ri-cache").apply { mkdirs() }
        // Remove any stored api_base override.
        plain.edit { remove("api_base") }
    }

    // --- Token / session (encrypted at rest) ---
    var token: String?
        get() = securePrefs.getString("token", null)
        set(v) = securePrefs.edit { if (v == null) remove("token") else putString("token", v) }

    var role: String?
        get() = securePrefs.getString("role", null)
        set(v) = securePrefs.edit { if (v == null) remove("role") else putString("role", v) }

    var name: String?
        get() = securePrefs.getString("name", null)
        set(v) = securePrefs.edit().putString("name", v).apply()

    /** Biometric lock setting; off unless enabled. */
    var biometric: Boolean
        get() = securePrefs.getBoolean("bio", false)
        set(v) = securePrefs.edit().putBoolean("bio", v).apply()

    // --- Disk cache ---
    private fun cacheFile(path: String): File {
        // URL_SAFE encoding keeps '/' out of the name, so each path maps to one flat file. For
        // example, "/x" becomes "L3g=". NO_WRAP keeps line breaks out of the name.
        val key = Base64.encodeToString(path.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        return File(cacheDir, key)
    }

    fun cachePut(path: String, body: String): Result<Unit> = runCatching { cacheFile(path).writeText(body) }

    /**
     * A missing file throws inside runCatching, so it returns null just like a corrupt one.
     */
    fun cacheGet(path: String): JsonValue? =
        runCatching { JsonValue(JSONTokener(cacheFile(path).readText()).nextValue()) }.getOrNull()

    /**
     * listFiles gives null if the folder is gone, and then nothing is deleted; failed deletes are
     * ignored.
     */
    fun cacheClear() { cacheDir.listFiles()?.forEach { it.delete() } }
}
