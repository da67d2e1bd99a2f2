package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ProposalsRoute(private val nav: NavHostController, private val admin: Boolean) {
    /*
       Shows the proposals screen, passing the admin flag for both of its flag parameters.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // The same admin value fills both flags, so on this route they can never differ.
                ProposalsScreen(nav, admin, admin)
            }
}
