/*
 * Renders one dropdown item per option, labelled by the pair's second string; picking one passes
 * its first string to onPick and then closes the menu.
 */
package com.velvario.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.PickerMenuContent(
    options: List<Pair<String, String>>,
    onPick: (String) -> Unit,
    openState: MutableState<Boolean>,
) {
    // Each click lambda is remembered per onPick and key, so recomposition reuses it.
    for ((k, v) in options) DropdownMenuItem(text = { Text(v) }, onClick = remember(onPick, k) { {
        onPick(k)
        openState.value = false
    } })
}
