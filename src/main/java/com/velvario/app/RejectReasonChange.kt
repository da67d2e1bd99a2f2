/*
 * Text-change handler that stores each new input in the shared reason state.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class RejectReasonChange(
    private val reason: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { reason.value = it }
}
