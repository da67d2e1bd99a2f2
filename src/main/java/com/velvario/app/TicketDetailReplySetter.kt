/*
 * A callable that stores each edited text into the shared reply state.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class TicketDetailReplySetter(
    private val replyState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        replyState.value = s
    }
}
