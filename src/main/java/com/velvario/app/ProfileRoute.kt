package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ProfileRoute(private val nav: NavHostController, private val activity: MainActivity) {
    /*
       The ProfileTab composable needs both the nav controller and the MainActivity, so we pass them through together with false.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // The third argument is always false on this route, whatever the entry holds.
                ProfileTab(nav, activity, false)
            }
}
