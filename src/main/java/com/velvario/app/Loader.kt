package com.velvario.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A read-only list/page section. */
class Loader(val path: String) {
    /** True when the last refresh failed but [data] is a stale cached copy.
     *  Cleared on success. */
    var offline by mutableStateOf(false)

    /**
     * Read once at construction, so a stale copy shows before the first load.
     */
    var data by mutableStateOf<JsonValue?>(Store.cacheGet(path))   // seeded from cache for offline
    var error by mutableStateOf<String?>(null)
    var refreshing by mutableStateOf(false)

    /** Seeds from cache (set above) so a failed refresh offline keeps
     *  showing the last good copy instead of an error. */
    suspend fun load() {
        refreshing = true
        try {
            // The error and offline flags are cleared only when a fetch succeeds.
            data = Api.json(path); error = null; offline = false
        } catch (e: Exception) {
            // Keeps showing the existing data. An error appears only when there is nothing to
            // show.
            if (data != null) { offline = true }
            else { error = e.message ?: "Couldn't connect" }
        }
        refreshing = false
    }
}
