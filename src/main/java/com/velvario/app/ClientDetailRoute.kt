package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ClientDetailRoute(private val nav: NavHostController) {
    /*
       Extracts the id argument and passes it to the ClientDetail screen.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // Both !! throw a NullPointerException if the entry has no arguments bundle or no
                // "id" string.
                ClientDetail(nav, entry.arguments!!.getString("id")!!)
            }
}
