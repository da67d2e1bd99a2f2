package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class EmbeddedRoute(private val nav: NavHostController) {
    /*
       Arguments are:
         - title: String (screen label)
         - route: String (tildes are converted back to slashes here before it is passed on)

       Both are forwarded to the EmbeddedScreen composable.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // Every '~' becomes '/', e.g. "a~b~c" gives "a/b/c", so a literal tilde never
                // reaches EmbeddedScreen.
                EmbeddedScreen(nav, entry.arguments!!.getString("title")!!,
                    entry.arguments!!.getString("route")!!.replace('~', '/'))
            }
}
