/*
 * Keeps a navigation controller from construction and renders HardwareScreen with that controller
 * whenever the composable operator invoke is called with a scope and entry.
 */
package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class HardwareRoute(private val nav: NavHostController) {
    /*
       Passes the nav controller to the HardwareScreen composable.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                HardwareScreen(nav)
            }
}
