/*
 * Callback that copies each subject text entry into the shared Compose state.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class NewTicketSubjectChange(private val subject: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        subject.value = it
    }
}
