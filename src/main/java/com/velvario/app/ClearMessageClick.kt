/*
 * Click handler that clears the shared message by setting it to null.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class ClearMessageClick(
    private val msg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { msg.value = null }
}
