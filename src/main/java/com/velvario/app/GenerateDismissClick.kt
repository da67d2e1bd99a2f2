package com.velvario.app

import androidx.compose.runtime.MutableState

class GenerateDismissClick(
    private val gen: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Closes the generate prompt without sending any request.
     */
    override fun invoke() {
        gen.value = false
    }
}
