package com.velvario.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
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
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Set before the request so it stays true for the whole call.
            sendingState.value = true
            try {
                Api.json(
                    "/api/tickets/$id/messages",
                    "POST",
                    JSONObject()
                        .put("body", replyState.value)
                        .put("internal", internalState.value)
                )
                // Reached only if the POST returns without throwing, so a failed send keeps the
                // typed text.
                replyState.value = ""
                hap.performHapticFeedback(HapticFeedbackType.LongPress)
                loader.load()
            } catch (e: Exception) {
                // errors are ignored; the sending flag is cleared below either way
            }
            // Cleared after success or any caught Exception, including coroutine cancellation,
            // which is one.
            sendingState.value = false
        }
    }
}
