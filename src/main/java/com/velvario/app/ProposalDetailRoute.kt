package com.velvario.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ProposalDetailRoute(private val nav: NavHostController, private val admin: Boolean) {
    /*
       Extracts the proposal id argument and passes it with the admin flag to the ProposalDetail composable.
       */
            @Composable
            operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // admin is fixed when this object is built, not read from the entry. A missing id
                // throws.
                ProposalDetail(nav, entry.arguments!!.getString("id")!!, admin)
            }
}
