/*
 * Builds the admin accounting tab from two loaders, one for invoices and one for pending payments,
 * plus remembered state that is passed by reference into the item factories below. The header
 * chips write the selected index into tab, and AccountingTabLoaded receives that index together
 * with both loaders, the reject holder and the exporter. Three dialogs sit outside the Scaffold
 * and appear whenever their state is set: reject with a reason, confirm generate, and a message
 * box. Tool rows either navigate to a route or call the exporter with an API path and a file name.
 */
package com.velvario.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

@Composable
fun AccountingTab(nav: NavController) {
    // pend also feeds the Pending chip count in AccountingTabHeader, so the count follows whatever
    // pend last held.
    val inv = rememberLoader("/api/invoices")
    val pend = rememberLoader("/api/payments/pending")
    // Chip index: 0 is Invoices, 1 is Pending and 2 is Tools, in the label order used by
    // AccountingTabHeader.
    val tab = remember { mutableIntStateOf(0) }
    // Holds the payment whose reject dialog is open, and null means no dialog; the pending item
    // content and the dialog handlers all share this one holder.
    val reject = remember { mutableStateOf<JsonValue?>(null) }
    val gen = remember { mutableStateOf(false) }
    // A non-null text opens the message dialog at the end; GenerateInvoicesClick receives this
    // holder and ClearMessageClick is given it for both OK and dismiss.
    val msg = remember { mutableStateOf<String?>(null) }
    // export(path, name) launches a download and opens the share sheet, or shows a toast if
    // anything throws.
    val export = rememberExporter()
    // Coroutines launched through this scope are cancelled when the tab leaves composition.
    val scope = rememberCoroutineScope()
    Scaffold(topBar = { Bar("Accounting") { TextButton(onClick = { gen.value = true }) { Text("Generate") } } }) { pad ->
        Box(Modifier.padding(pad)) { Loaded(inv, pend, body = AccountingTabLoaded(pend, tab, nav, scope, inv, reject, export)) }
    }
    // The reject dialog exists only while reject holds a payment, and p is that payment's JSON.
    reject.value?.let { p ->
        // Each payment's reason starts empty.
        val reason = remember(p) { mutableStateOf("") }
        // The title reads the reference through .s, so a payment with no reference shows "Reject
        // payment ?".
        AlertDialog(
            onDismissRequest = RejectCancelClick(reject),
            title = { Text("Reject payment ${p["reference"].s}?") },
            text = { OutlinedTextField(reason.value, RejectReasonChange(reason), label = { Text("Reason") }) },
            confirmButton = { TextButton(onClick = RejectConfirmClick(scope, reject, pend, p, reason)) { Text("Reject") } },
            dismissButton = { TextButton(onClick = RejectCancelClick(reject)) { Text("Cancel") } },
        )
    }
    // Generate in the top bar sets gen, and GenerateInvoicesClick is reached on this screen only
    // through this dialog's Create button.
    if (gen.value) AlertDialog(
        onDismissRequest = GenerateDismissClick(gen),
        text = { Text("Create this month's draft invoices for every billing client?") },
        confirmButton = { TextButton(onClick = GenerateInvoicesClick(scope, gen, inv, msg)) { Text("Create") } },
        dismissButton = { TextButton(onClick = GenerateDismissClick(gen)) { Text("Cancel") } },
    )
    msg.value?.let {
        AlertDialog(onDismissRequest = ClearMessageClick(msg), text = { Text(it) },
            confirmButton = { TextButton(onClick = ClearMessageClick(msg)) { Text("OK") } })
    }
}

/**
 * Returns an item lambda rather than composing directly, so the caller can place it in a lazy
 * list. While nothing is loaded, or when the data is not a JSON array, list is empty and the chip
 * reads "Pending · 0".
 */
fun AccountingTabHeader(pend: Loader, tab: MutableIntState): @Composable LazyItemScope.() -> Unit = {
    val n = pend.data?.list?.size ?: 0
    Row(Modifier.padding(horizontal = 16.dp), Arrangement.spacedBy(8.dp)) {
        // Chip i is selected when tab.intValue equals i, and tapping it writes i, which recomposes
        // everything that reads tab.
        listOf("Invoices", "Pending · $n", "Tools").forEachIndexed { i, t ->
            FilterChip(tab.intValue == i, { tab.intValue = i }, { Text(t) })
        }
    }
}

/**
 * The lazy-list key is JsonValue.id: the id field, else number, else the empty string.
 */
object AccountingTabItemKeyFn : (JsonValue) -> Any {
    override fun invoke(j: JsonValue): Any = j.id
}

/**
 * Every invoice row reports one content type, so lazy-list slots can be reused from one invoice to
 * the next.
 */
object AccountingTabItemContentTypeFn : (JsonValue) -> Any? {
    override fun invoke(j: JsonValue): Any? = "invoice"
}

/**
 * Pending rows are addressed by index, and their separate content type keeps their slots apart
 * from invoice slots.
 */
object AccountingTabPendingContentTypeFn : (Int) -> Any? {
    override fun invoke(i: Int): Any? = "payment"
}

/**
 * list is not read here; the row opens invoice/{id} using the same id that keys the row.
 */
fun AccountingTabItemContent(list: List<JsonValue>, nav: NavController): @Composable LazyItemScope.(JsonValue) -> Unit = { inv ->
    InvoiceCard(inv) { nav.navigate("invoice/${inv.id}") }
}

/**
 * i indexes ps, so the caller must size the item count from this same ps, or the lookup throws.
 */
fun AccountingTabPendingItemContent(
    ps: List<JsonValue>, scope: CoroutineScope, pend: Loader, inv: Loader, reject: MutableState<JsonValue?>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val p = ps[i]
    Card {
        // Missing fields become empty strings, so a payment with no invoice field shows the client
        // name followed by " · " and nothing else.
        Text("${p["client"].s} · ${p["invoice"].s}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Absent method or reference values are dropped instead of left blank: a reference alone
        // gives just the reference, and neither gives an empty label.
        LabelValueRow(listOfNotNull(p["method"].str, p["reference"].str).joinToString(" "), money(p["amount"]), bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = VerifyAndLoadAction(scope, pend, inv, p)) { Text("Verify") }
            // Reject gives p and the shared holder to RejectAction; the dialog in AccountingTab
            // shows whenever that holder is non-null.
            OutlinedButton(onClick = RejectAction(p, reject)) { Text("Reject") }
        }
    }
}

/**
 * Wraps a ClickRow as an item lambda so that each tool factory below fits on one line.
 */
private fun toolRow(icon: ImageVector, text: String, onClick: () -> Unit): @Composable LazyItemScope.() -> Unit =
    { ClickRow(icon, text, onClick) }

fun ProposalsToolAction(nav: NavController) = toolRow(Icons.Default.Description, "Proposals") { nav.navigate("proposals") }
fun NotificationsToolAction(nav: NavController) = toolRow(Icons.Default.Notifications, "Notifications") { nav.navigate("notifications") }
fun RevenueReportToolAction(nav: NavController) = toolRow(Icons.AutoMirrored.Filled.TrendingUp, "Revenue report") { nav.navigate("web/Revenue/~reports~revenue") }
fun HardwareToolAction(nav: NavController) = toolRow(Icons.Default.Router, "Hardware") { nav.navigate("hardware") }
fun BillingSettingsToolAction(nav: NavController) = toolRow(Icons.Default.Settings, "Billing settings") { nav.navigate("web/Settings/~settings~billing") }
/**
 * As rememberExporter documents, the file name is used only when the server supplies none.
 */
fun ExportInvoicesAction(export: (String, String) -> Unit) = toolRow(Icons.Default.Download, "Export invoices (CSV)") { export("/api/exports/invoices", "invoices.csv") }
fun ExportPaymentsAction(export: (String, String) -> Unit) = toolRow(Icons.Default.Download, "Export payments (CSV)") { export("/api/exports/payments", "payments.csv") }
