/*
 * Callback that stores each chosen category string into the shared Compose state.
 */
package com.velvario.app

import androidx.compose.runtime.MutableState

class NewTicketCategoryChange(private val category: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        category.value = it
    }
}
