/*
 * Registers the app's navigation destinations on a NavGraphBuilder by mapping route strings to
 * screens. Some routes call a screen composable directly; others build a route object and invoke
 * it with the composable scope and the back-stack entry. The admin flag is passed only to the
 * ticket, invoice and proposal screens.
 */
package com.velvario.app

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

internal fun NavGraphBuilder.AppRootNavGraph(
    nav: NavHostController,
    activity: MainActivity,
    admin: Boolean
) {
                    composable("balance") { BalanceTab(nav) }
                    composable("invoices") { ClientInvoicesRoute(nav)(this, it) }
                    composable("profile") { ProfileRoute(nav, activity)(this, it) }
                    composable("tickets") { TicketsRoute(nav, admin)(this, it) }
                    composable("home") { AdminHomeRoute(nav)(this, it) }
                    composable("clients") { ClientsTab(nav) }
                    composable("accounting") { AccountingTab(nav) }
                    // "more" reuses ProfileTab with a true third argument, while "profile" goes
                    // through ProfileRoute instead.
                    composable("more") { ProfileTab(nav, activity, true) }
                    // The {id} path segment is read as a string from the entry's arguments, and
                    // each !! throws if the arguments or the id are absent.
                    composable("ticket/{id}") { TicketDetail(nav, it.arguments!!.getString("id")!!, admin) }
                    composable("invoice/{id}") { InvoiceDetail(nav, it.arguments!!.getString("id")!!, admin) }
                    composable("client/{id}") { ClientDetailRoute(nav)(this, it) }
                    composable("edit/{e}/{id}") { EditScreenRoute(nav)(this, it) }
                    composable("proposals") { ProposalsRoute(nav, admin)(this, it) }
                    composable("proposal/{id}") { entry ->
                        ProposalDetailRoute(nav, admin)(this, entry)
                    }
                    composable("notifications") { NotificationsRoute(nav)(this, it) }
                    composable("hardware") { HardwareRoute(nav)(this, it) }
                    composable("web/{title}/{route}") { EmbeddedRoute(nav)(this, it) }
}
