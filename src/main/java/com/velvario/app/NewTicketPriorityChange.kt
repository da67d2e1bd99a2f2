/*
 * Callback that stores each chosen priority string into the shared Compose state.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class NewTicketPriorityChange(private val priority: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        priority.value = it
    }
}
