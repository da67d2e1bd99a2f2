/*
 * Posts the current reply text and internal flag as a ticket message inside a coroutine, then
 * clears the reply, gives haptic feedback and reloads through the loader. The sending flag
 * brackets the request, and errors other than cancellation show as a toast.
 */
package com.velvario.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class TicketDetailSendAction(
    private val scope: CoroutineScope,
    private val id: String,
    private val hap: HapticFeedback,
    private val loader: Loader,
    private val sendingState: MutableState<Boolean>,
    private val replyState: MutableState<String>,
    private val internalState: MutableState<Boolean>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            sendingState.value = true
            try {
                Api.json(
                    "/api/tickets/$id/messages",
                    "POST",
                    JSONObject()
                        .put("body", replyState.value)
                        .put("internal", internalState.value)
                )
                // The reply is cleared only after the POST returns without throwing, so a failed
                // send keeps the typed text.
                replyState.value = ""
                hap.performHapticFeedback(HapticFeedbackType.LongPress)
                // The reload runs inside the try, so if it fails, that failure is shown as a toast
                // too.
                loader.load()
            } catch (e: Exception) {
                // A failed send is shown; the sending flag is cleared below either way
                if (e !is CancellationException) Toast.makeText(ctx, e.message ?: "Couldn't send", Toast.LENGTH_LONG).show()
            }
            sendingState.value = false
        }
    }
}
