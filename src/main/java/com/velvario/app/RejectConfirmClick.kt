package com.velvario.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class RejectConfirmClick(
    private val scope: CoroutineScope,
    private val reject: MutableState<JsonValue?>,
    private val pend: Loader,
    private val p: JsonValue,
    private val reason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Clearing reject first closes the prompt at once. The reason is read later, when the
        // coroutine runs.
        reject.value = null
        // Failures of the reject call are ignored; the pending list is reloaded either way.
        scope.launch {
            runCatching { Api.json("/api/payments/${p.id}/reject", "POST", JSONObject().put("reason", reason.value)) }
            pend.load()
        }
    }
}
