/*
 * Dismiss handler that resets the shared generate flag to false.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class GenerateDismissClick(
    private val gen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        gen.value = false
    }
}
