/*
 * Cancel handler that clears the shared reject selection by setting it to null.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class RejectCancelClick(
    private val reject: MutableState<JsonValue?>,
) : () -> Unit {
    override fun invoke() { reject.value = null }
}
