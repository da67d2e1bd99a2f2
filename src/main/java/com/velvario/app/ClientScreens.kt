/*
 * Renders the client money screens (a balance summary, an invoice list, an invoice detail and
 * notifications) plus AmountCard and InvoiceCard, which other screens also use. Each screen makes
 * a loader for its API path and passes LoadedScreen a lambda that reads fields through JsonValue,
 * so a missing field shows as an empty string or an empty list. Invoice rows open the invoice/{id}
 * route. The detail screen offers the edit route only to admins and downloads the PDF through
 * rememberExporter.
 */
package com.velvario.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

@Composable
fun BalanceTab(nav: NavController) {
    val l = rememberLoader("/api/balance")
    LoadedScreen("Balance", l, actions = { BalanceTabActions(nav) }) { d ->
        item {
            // listOfNotNull drops only the Next due row when next_due is missing; the other three
            // rows are always shown.
            AmountCard("Balance due", d["balance"], listOfNotNull(
                "Overdue" to money(d["overdue"]), "Paid to date" to money(d["paid"]),
                "Open invoices" to d["open_invoices"].s, d["next_due"].str?.let { "Next due" to it },
            ))
        }
    }
}

// A headline amount over its breakdown.
@Composable
fun AmountCard(label: String, amount: JsonValue, rows: List<Pair<String, String>>) {
    Card {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // amount is passed to money as a raw JsonValue, so formatting is left to money.
        Text(money(amount), fontSize = 32.sp, fontWeight = FontWeight.Bold)
        rows.forEach { (k, v) -> LabelValueRow(k, v) }
    }
}

@Composable
fun ClientInvoicesTab(nav: NavController) {
    val l = rememberLoader("/api/invoices")
    LoadedScreen("Invoices", l) { d ->
        if (d.list.isEmpty()) item { Empty(Icons.AutoMirrored.Filled.ReceiptLong, "No invoices yet") }
        // Rows are keyed by JsonValue.id, and a tap navigates with that same id.
        items(d.list, key = { it.id }) { InvoiceCard(it) { nav.navigate("invoice/${it.id}") } }
    }
}

@Composable
fun InvoiceCard(inv: JsonValue, onClick: () -> Unit) {
    Card(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(inv["number"].s, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Pill(inv["status"].s)
        }
        // The client line appears only when the invoice carries a client field.
        inv["client"].str?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The due text is appended to the label, so an invoice with no due date shows "Due ".
        LabelValueRow("Due ${inv["due"].s}", money(inv["total"]), bold = true)
    }
}

@Composable
fun InvoiceDetail(nav: NavController, id: String, admin: Boolean) {
    val l = rememberLoader("/api/invoices/$id")
    val export = rememberExporter()
    // The title is the invoice number once it has loaded, otherwise "Invoice".
    LoadedScreen(l.data?.get("number")?.str ?: "Invoice", l, nav, actions = {
        if (admin) IconButton(onClick = { nav.navigate("edit/invoices/$id") }) { Icon(Icons.Default.Edit, "Edit") }
    }) { d ->
        item {
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(d["client"].s, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Pill(d["status"].s)
                }
                LabelValueRow("Issued", d["date"].s)
                LabelValueRow("Due", d["due"].s)
            }
        }
        item { Header("Lines") }
        // A missing lines field gives no rows. Whole doubles print without decimals, so a qty of
        // 2.0 shows as "× 2".
        items(d["lines"].list) { li -> Card { LabelValueRow("${li["description"].s} × ${li["qty"].s}", money(li["amount"])) } }
        item { Card { LabelValueRow("Total", money(d["total"]), bold = true) } }
        // The file name invoice-<id>.pdf is used only when the server gives no name.
        item { GradientButton("Download PDF", Modifier.padding(16.dp)) { export("/api/invoices/$id/pdf", "invoice-$id.pdf") } }
    }
}

@Composable
fun NotificationsScreen(nav: NavController) {
    val l = rememberLoader("/api/notifications")
    val scope = rememberCoroutineScope()
    LoadedScreen("Notifications", l, nav, actions = { ReadAllButtonContent(scope, l)(this) }) { d ->
        if (d.list.isEmpty()) item { Empty(Icons.Default.NotificationsNone, "No notifications") }
        items(d.list, key = { it.id }) { n ->
            val unread = !n["read"].bool
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(n["title"].s, Modifier.weight(1f), fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal)
                    if (unread) Pill("New")
                }
                Text(n["body"].s, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(n["created"].s, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
