/*
 * Wraps the AdminHome screen in a class with a composable operator invoke that takes an animation
 * scope and a back stack entry, so callers can invoke an instance like a function.
 */
package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AdminHomeRoute(private val nav: NavHostController) {
    /*
       Shows the AdminHome composable.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                AdminHome(nav)
            }
}
