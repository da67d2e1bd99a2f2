/*
 * A callable that writes each checked value straight into the shared internal flag state.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class TicketDetailInternalSetter(
    private val internalState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        internalState.value = checked
    }
}
