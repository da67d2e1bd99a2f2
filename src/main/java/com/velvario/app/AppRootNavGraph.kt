package com.velvario.app

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

/**
 * Route strings here must match the literals passed to navigate exactly; navigating to an
 * unregistered route throws.
 */
internal fun NavGraphBuilder.AppRootNavGraph(
    nav: NavHostController,
    activity: MainActivity,
    admin: Boolean
) {
                    composable("balance") { BalanceTab(nav) }
                    composable("invoices") { InvoicesTab(nav) }
                    composable("profile") { ProfileTab(nav, activity, false) }
                    composable("tickets") { TicketsTab(nav, admin) }
                    composable("home") { HomeTab(nav) }
                    composable("clients") { ClientsTab(nav) }
                    composable("accounting") { AccountingTab(nav) }
                    // Same screen as "profile"; only the last flag differs, true here and false
                    // there.
                    composable("more") { ProfileTab(nav, activity, true) }
                    // Each placeholder matches one path segment, so a matched route always carries
                    // its arguments and these non-null assertions hold. Values containing "/" must
                    // be encoded first.
                    composable("ticket/{id}") { TicketDetail(nav, it.arguments!!.getString("id")!!, admin) }
                    composable("invoice/{id}") { InvoiceDetail(nav, it.arguments!!.getString("id")!!, admin) }
                    composable("client/{id}") { ClientDetail(nav, it.arguments!!.getString("id")!!, true) }
                    composable("edit/{e}/{id}") {
                        EditRoute(nav, it.arguments!!.getString("e")!!, it.arguments!!.getString("id")!!)
                    }
                    composable("proposals") { ProposalsRoute(nav, admin) }
                    composable("proposal/{id}") { entry ->
                        ProposalDetailRoute(nav, entry.arguments!!.getString("id")!!, admin)
                    }
                    composable("notifications") { NotificationsRoute(nav) }
                    composable("hardware") { HardwareRoute(nav) }
                    composable("web/{title}/{route}") { entry ->
                        WebRoute(
                            nav,
                            entry.arguments!!.getString("title")!!,
                            entry.arguments!!.getString("route")!!
                        )
                    }
}
