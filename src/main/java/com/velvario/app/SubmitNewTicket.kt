/*
 * Posts a new ticket built from the form fields and reports the outcome through callbacks and
 * states. busy stays true for the whole attempt. On success, haptic feedback, done and dismiss run
 * in that order, while any exception stores its message in err.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import org.json.JSONObject

suspend fun submitNewTicket(
    admin: Boolean,
    hap: HapticFeedback,
    done: () -> Unit,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    subject: MutableState<String>,
    body: MutableState<String>,
    category: MutableState<String>,
    priority: MutableState<String>,
    client: MutableState<String>,
    err: MutableState<String?>,
) {
    busy.value = true
    try {
        val b = JSONObject()
            .put("subject", subject.value)
            .put("body", body.value)
            .put("category", category.value)
            .put("priority", priority.value)
        if (admin) {
            // Non-numeric input such as "abc" throws here, so the request is never sent.
            b.put("client_id", Integer.parseInt(client.value))
        }
        Api.json("/api/tickets", "POST", b)
        hap.performHapticFeedback(HapticFeedbackType.LongPress)
        done()
        dismiss()
    } catch (e: Exception) {
        err.value = e.message
    }
    busy.value = false
}
