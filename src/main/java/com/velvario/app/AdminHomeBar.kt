/*
 * Supplies the admin home top bar actions: one icon button that navigates to the notifications
 * route.
 */
package com.velvario.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class AdminHomeBar(
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(bar: RowScope) {
        IconButton(onClick = { nav.navigate("notifications") }, content = SharedContent.notificationsIcon)
    }
}
