/*
 * Calling this action stores its JsonValue in rejectState, triggering recomposition wherever that
 * state is read.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class RejectAction(
    private val p: JsonValue,
    private val rejectState: MutableState<JsonValue?>
) : () -> Unit {

    override fun invoke() {
        rejectState.value = p
    }
}
