package com.velvario.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class VerifyAndLoadAction(
    private val scope: CoroutineScope,
    private val pend: Loader,
    private val inv: Loader,
    private val p: JsonValue
) : () -> Unit {

    override fun invoke() {
        // Each call launches a separate coroutine, so repeated calls send repeated verify
        // requests; reloads run sequentially.
        scope.launch {
            // A failed verify request is ignored; both lists are reloaded either way.
            runCatching { Api.json("/api/payments/${p.id}/verify", "POST", JSONObject()) }
            pend.load(); inv.load()
        }
    }
}
