/*
 * Binds the TicketsTab screen to a navigation controller and an admin flag, both fixed at
 * construction, so showing the tab with a different flag value takes a separate instance.
 */
package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class TicketsRoute(private val nav: NavHostController, private val admin: Boolean) {
    /*
       Passes the admin flag to the TicketsTab composable.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                TicketsTab(nav, admin)
            }
}
