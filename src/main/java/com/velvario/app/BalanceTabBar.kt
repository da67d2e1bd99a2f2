/*
 * Supplies the notifications icon button for the balance tab's top bar; tapping it navigates by
 * route string.
 */
package com.velvario.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Action slot of the balance tab's bar: opens the notifications list.
@Composable
internal fun RowScope.BalanceTabActions(nav: NavController) {
    // This string must match the "notifications" route registered in the root graph, or navigate
    // throws because no destination matches.
    IconButton(onClick = { nav.navigate("notifications") }) {
        Icon(Icons.Default.Notifications, contentDescription = "Notifications")
    }
}
