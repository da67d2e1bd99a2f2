/*
 * Lets the notifications screen be shown by calling an instance: the constructor captures the
 * navigation controller, and each invoke passes it into NotificationsScreen.
 */
package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NotificationsRoute(private val nav: NavHostController) {
    /*
       No arguments needed; shows the NotificationsScreen composable.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                NotificationsScreen(nav)
            }
}
