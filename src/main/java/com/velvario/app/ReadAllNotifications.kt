package com.velvario.app

import org.json.JSONObject

suspend fun readAllNotifications(loader: Loader) {
    // A failed request is ignored; the list is reloaded either way.
    runCatching { Api.json("/api/notifications/read", "POST", JSONObject().put("all", true)) }
    // Starts only after the awaited request has finished or failed.
    loader.load()
}
