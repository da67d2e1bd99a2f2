/*
 * Fills a lazy list with the accounting screen once its data has loaded, always starting with a
 * header row and then choosing the remaining rows by the shared tab index. Index 0 lists the
 * entries of the loaded value, index 1 lists pending payments taken from the pend loader, and
 * index 2 lists fixed tool and export actions; any other index leaves only the header.
 */
package com.velvario.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

class AccountingTabLoaded(
    private val pend: Loader,
    private val tab: MutableIntState,
    private val nav: NavController,
    private val scope: CoroutineScope,
    private val inv: Loader,
    private val reject: MutableState<JsonValue?>,
    private val export: (String, String) -> Unit,
) : (LazyListScope, JsonValue) -> Unit {
    override fun invoke(loaded: LazyListScope, d: JsonValue) {
        loaded.item(content = AccountingTabHeader(pend, tab))
        // Keys and content types come from shared functions so Compose can keep each row's
        // identity and reuse layouts across recompositions.
        if (tab.intValue == 0) loaded.items(d.list, key = AccountingTabItemKeyFn, contentType = AccountingTabItemContentTypeFn, itemContent = AccountingTabItemContent(
            d.list,
            nav
        )
        )
        if (tab.intValue == 1) {
            // Pending data may still be null before its loader has finished, so null counts as an
            // empty list and falls through to the placeholder below.
            val ps = pend.data?.list ?: emptyList()
            if (ps.isEmpty()) loaded.item(content = SharedContent.noPendingPayments)
            loaded.items(ps.size, contentType = AccountingTabPendingContentTypeFn, itemContent = AccountingTabPendingItemContent(
                ps,
                scope,
                pend,
                inv,
                reject
            )
            )
        }
        if (tab.intValue == 2) {
            loaded.item(content = ProposalsToolAction(nav))
            loaded.item(content = NotificationsToolAction(nav))
            loaded.item(content = RevenueReportToolAction(nav))
            loaded.item(content = HardwareToolAction(nav))
            loaded.item(content = BillingSettingsToolAction(nav))
            loaded.item(content = ExportInvoicesAction(export))
            loaded.item(content = ExportPaymentsAction(export))
        }
    }
}
