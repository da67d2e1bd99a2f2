/*
 * Callable action that posts an empty JSON object to the approve path built from j.id, launched on
 * the given scope, then reloads through the loader.
 */
package com.velvario.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ApproveSignup(
    private val scope: CoroutineScope,
    private val loader: Loader,
    private val j: JsonValue,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failure is shown, and the list below reloads whether or not approval succeeded.
            runCatching { Api.json("/api/signups/" + j.id + "/approve", "POST", JSONObject()) }
                .onFailure { if (it !is CancellationException) Toast.makeText(ctx, it.message ?: "Approve failed", Toast.LENGTH_LONG).show() }
            loader.load()
        }
    }
}
