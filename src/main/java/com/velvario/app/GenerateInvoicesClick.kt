/*
 * Click handler that clears the generate flag, then in a coroutine asks the server to create draft
 * invoices for the current month and writes the outcome into the shared message.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GenerateInvoicesClick(
    private val scope: CoroutineScope,
    private val gen: MutableState<Boolean>,
    private val inv: Loader,
    private val msg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before the request starts, so it does not wait on the network.
        gen.value = false
        scope.launch {
            // Period is four-digit year, dash, two-digit month; Locale.US keeps the digits ASCII.
            val p = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
            msg.value = try {
                val o = Api.json(
                    "/api/invoices/generate-monthly",
                    "POST",
                    JSONObject().put("period", p)
                )
                "Created ${o.list.size} draft invoices for $p"
            } catch (e: Exception) {
                // On failure the exception message, which may be null, replaces the success text.
                e.message
            }
            // The invoice loader reloads whether the request succeeded or failed.
            inv.load()
        }
    }
}
