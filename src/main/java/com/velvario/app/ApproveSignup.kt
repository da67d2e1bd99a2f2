package com.velvario.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private class ApproveSignup(
    private val scope: CoroutineScope,
    private val loader: Loader,
    private val j: JsonValue,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Failures are swallowed, so the list below reloads whether or not approval succeeded.
            runCatching { Api.json("/api/signups/" + j.id + "/approve", "POST", JSONObject()) }
            loader.load()
        }
    }
}
