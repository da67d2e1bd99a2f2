package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class EditScreenRoute(private val nav: NavHostController) {
    /*
       Extracts the e and id arguments and passes them to the EditScreen composable.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // Order matters: e is passed before id. A missing bundle or either string throws
                // here.
                EditScreen(nav, entry.arguments!!.getString("e")!!, entry.arguments!!.getString("id")!!)
            }
}
