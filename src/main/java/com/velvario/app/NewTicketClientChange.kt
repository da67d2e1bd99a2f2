/*
 * Callback that copies each client text entry into the shared Compose state.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class NewTicketClientChange(private val client: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        client.value = it
    }
}
