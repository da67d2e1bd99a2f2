/*
 * Adapts the ClientInvoicesTab screen into a callable route: the constructor captures the
 * navigation controller, and each invoke hands that same controller to the tab.
 */
package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ClientInvoicesRoute(private val nav: NavHostController) {
    /*
       No arguments needed; shows the ClientInvoicesTab composable.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                ClientInvoicesTab(nav)
            }
}
