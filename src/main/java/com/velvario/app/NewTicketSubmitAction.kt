/*
 * Turns the new-ticket form state into a no-argument click callback. Invoking it launches
 * submitNewTicket in the given scope and passes every holder along, so that function reads the
 * fields, toggles busy and writes any error message.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NewTicketSubmitAction(
    private val scope: CoroutineScope,
    private val admin: Boolean,
    private val hap: HapticFeedback,
    private val done: () -> Unit,
    private val dismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val category: MutableState<String>,
    private val priority: MutableState<String>,
    private val client: MutableState<String>,
    private val err: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once, and the request runs inside the launched coroutine.
        scope.launch { submitNewTicket(admin, hap, done, dismiss, busy, subject, body, category, priority, client, err) }
    }
}
