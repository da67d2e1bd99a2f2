/*
 * Lists proposals, shows one proposal with its confirmation dialogs, and handles client sign-up,
 * for both admins and clients in the portal. The admin flag picks the API path: the plain proposal
 * endpoints or the portal ones. ProposalsScreen and ProposalDetail each hold a loader plus small
 * MutableState values, which they hand down to LazyListScope builders and dialogs that write back
 * into them. Actions post through proposalDetailAct, which puts the outcome in a message state and
 * then reloads. SignupsBlock lists pending prospects for admins, while SignupSheet and SignupForm
 * let a new client create an account.
 */
package com.velvario.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * SignupsBlock copies this string to the clipboard exactly as written; no other code shown here
 * reads it.
 */
const val SIGNUP_LINK = "https://portal.example/signup"

/**
 * Card summary of one proposal. It shows the title and total on one row, then the number in
 * monospace, then the optional client and validity lines, then the status and item-count pills;
 * the whole card navigates through onClick.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProposalCard(p: JsonValue, onClick: () -> Unit) {
    Card(onClick = onClick) {
        Row(verticalAlignment = Alignment.Top) {
            Text(p["title"].s, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(money(p["total"]), fontWeight = FontWeight.Bold, fontSize = 19.sp)
        }
        Text(p["number"].s, fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The client line and the validity line are drawn only when str is non-null, so a missing
        // field leaves no empty row.
        p["client"].str?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        p["valid_until"].str?.let { Text("Valid until $it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ProposalCardTags(p)
        }
    }
}

/**
 * Proposal list screen. The back flag alone decides whether Bar gets the NavController for an up
 * arrow, and admin picks both the endpoint and whether the add action appears.
 */
@Composable
fun ProposalsScreen(nav: NavController, admin: Boolean, back: Boolean) {
    val l = rememberLoader(if (admin) "/api/proposals" else "/api/portal/proposals")
    // The filter lives here, above the list builder, so the chosen status is kept when the loader
    // refreshes the list.
    val filter = remember { mutableStateOf("All") }
    Scaffold(topBar = {
        Bar("Proposals", if (back) nav else null) {
            ProposalsScreenActions(admin, nav)
        }
    }) { pad ->
        Box(Modifier.padding(pad)) {
            Loaded(l) { ProposalsScreenList(it, admin, filter, nav) }
        }
    }
}

/**
 * Detail screen for one proposal. ask holds the pending action ("send", "accept" or "decline"),
 * and msg holds the outcome text; each of these drives its own AlertDialog drawn after the
 * Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProposalDetail(nav: NavController, id: String, admin: Boolean) {
    val l = rememberLoader((if (admin) "/api/proposals/" else "/api/portal/proposals/") + id)
    val export = rememberExporter()
    val scope = rememberCoroutineScope()
    val ask = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }

    // Until the data loads, the title falls back to "Proposal"; after that it shows the proposal
    // number.
    Scaffold(topBar = { Bar(l.data?.get("number")?.str ?: "Proposal", nav) }) { pad ->
        Box(Modifier.padding(pad)) {
            Loaded(l) {
                ProposalDetailBody(admin, ask, export, id, nav, scope, l, msg)
            }
        }
    }

    val a = ask.value
    if (a != null) {
        // The title, the button label and the POST path all map any value that is neither "send"
        // nor "accept" to decline. Only a send leaves ok null, so its message comes from the
        // response; for example accept posts to /api/proposals/{id}/accept and shows "Recorded.".
        AlertDialog(
            onDismissRequest = { ask.value = null },
            title = { Text(when (a) { "send" -> "Send this proposal to the client?"; "accept" -> "Accept this proposal?"; else -> "Decline this proposal?" }) },
            confirmButton = {
                TextButton(onClick = {
                    val path = "/api/proposals/$id/" +
                        if (a == "send") "send" else if (a == "accept") "accept" else "decline"
                    proposalDetailAct(scope, l, msg, path, JSONObject(), if (a == "send") null else "Recorded.")
                    ask.value = null
                }) { ProposalDetailConfirmLabel(a) }
            },
            dismissButton = { TextButton(onClick = { ask.value = null }) { Text("Cancel") } },
        )
    }

    // The result dialog stays up while msg is non-null, and OK or dismissing it clears msg.
    val bm = msg.value
    if (bm != null) {
        AlertDialog(onDismissRequest = { msg.value = null },
            text = { Text(bm) },
            confirmButton = { TextButton({ msg.value = null }) { Text("OK") } })
    }
}

/**
 * Runs one POST in scope and shows its result: the fixed ok text when one is given, otherwise the
 * response's portal and email values joined by " · ", or the exception message if the call throws.
 */
private fun proposalDetailAct(
    scope: CoroutineScope,
    l: Loader,
    msg: MutableState<String?>,
    path: String,
    body: JSONObject,
    ok: String?,
) = scope.launch {
    msg.value = try {
        val r = Api.json(path, "POST", body)
        // With both values present the text is "portal · email"; listOfNotNull drops any value
        // that is missing.
        ok ?: listOfNotNull(r["portal"].str, r["email"].str).joinToString(" · ")
    } catch (e: Exception) {
        e.message
    }
    // The reload runs after success and after failure alike, so the status and buttons reflect the
    // server's state either way.
    l.load()
}

@Composable
fun SignupsBlock(nav: NavController) {
    val l = rememberLoader("/api/signups")
    val ctx = LocalContext.current
    val copied = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // While the loader has no data, the list is empty and the header count reads 0; only entries
    // whose prospect flag is true are counted and shown.
    val pend = l.data?.list.orEmpty().filter { it["prospect"].bool }
    Column {
        Header("Pending sign-ups · ${pend.size}")
        // Copy the public sign-up link.
        ClickRow(
            if (copied.value) Icons.Default.Check else Icons.Default.Link,
            if (copied.value) "Sign-up link copied" else "Copy sign-up link",
        ) {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Sign-up link", SIGNUP_LINK))
            // copied is never reset, so the row reads "Sign-up link copied" for as long as this
            // composable stays in composition.
            copied.value = true
        }
        pend.forEach { c ->
            Card {
                Text(c["name"].s, fontWeight = FontWeight.SemiBold)
                val sub = listOfNotNull(c["email"].str, c["phone"].str).joinToString(" · ")
                Text(sub, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(ApproveSignup(scope, l, c, ctx)) { Text("Approve") }
                    OutlinedButton({ nav.navigate(Screen.ProspectDetail.route(c["id"].s)) }) { Text("Open") }
                }
            }
        }
        Text(
            "Send the link to a new client. They can see proposals right away; billing stays off until you approve them.",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
        Header("Clients")
    }
}

/**
 * skipPartiallyExpanded makes the sheet open fully expanded, with no half-height stop.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignupSheet(dismiss: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) { SignupForm() }
}

@Composable
fun ProposalCardTags(p: JsonValue) {
    Pill(p["status"].s)
    // The pill reads "1 item" for one, "3 items" for three, and is left out entirely when the list
    // is empty.
    val n = p["items"].list.size
    if (n > 0) Pill(if (n == 1) "1 item" else "$n items")
}

@Composable
fun RowScope.ProposalsScreenActions(admin: Boolean, nav: NavController) {
    // Only admins write proposals; "new" makes the edit screen create one.
    if (admin) IconButton(onClick = { nav.navigate("edit/proposals/new") }) { Icon(Icons.Default.Add, "New proposal") }
}

// Filter chips of the statuses present, then the proposals with the chosen status.
fun LazyListScope.ProposalsScreenList(d: JsonValue, admin: Boolean, filter: MutableState<String>, nav: NavController) {
    val all = d.list
    item {
        // The chips are "All" followed by each status in order of first appearance; statuses Sent,
        // Draft, Sent give the chips All, Sent, Draft.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), Arrangement.spacedBy(8.dp)) {
            (listOf("All") + all.map { it["status"].s }.distinct()).forEach { s ->
                FilterChip(filter.value == s, { filter.value = s }, { Text(s) })
            }
        }
    }
    // If the chosen status no longer appears after a reload, its chip disappears, nothing matches,
    // and the Empty item is shown.
    val shown = all.filter { filter.value == "All" || it["status"].s == filter.value }
    if (shown.isEmpty()) item { Empty(Icons.Default.Description, "No proposals", if (admin) "Tap + to write one" else "") }
    // Proposal ids are used as lazy-list keys, so they must be unique within the list.
    items(shown, key = { it.id }) { p -> ProposalCard(p) { nav.navigate("proposal/${p.id}") } }
}

fun LazyListScope.ProposalDetailBody(
    admin: Boolean,
    ask: MutableState<String?>,
    export: (String, String) -> Unit,
    id: String,
    nav: NavController,
    scope: CoroutineScope,
    l: Loader,
    msg: MutableState<String?>,
) {
    // Until the loader has data, this adds no items at all.
    val p = l.data ?: return
    val status = p["status"].s
    item {
        Card {
            Text(p["title"].s, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
            p["client"].str?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            p["valid_until"].str?.let { LabelValueRow("Valid until", it) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ProposalCardTags(p) }
        }
    }
    item { Header("Items") }
    items(p["items"].list) { i -> Card { LabelValueRow("${i["description"].s} × ${i["qty"].s}", money(i["amount"])) } }
    item { Card { LabelValueRow("Total", money(p["total"]), bold = true) } }
    item {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only an admin sees "Send", and only on a Draft; only a client sees Accept and
            // Decline, and only on a Sent proposal. The buttons just set ask, so each action still
            // goes through the confirmation dialog.
            if (admin && status == "Draft") GradientButton("Send to client") { ask.value = "send" }
            if (!admin && status == "Sent") {
                GradientButton("Accept") { ask.value = "accept" }
                OutlinedButton({ ask.value = "decline" }, Modifier.fillMaxWidth()) { Text("Decline") }
            }
            if (admin) OutlinedButton({ nav.navigate("edit/proposals/$id") }, Modifier.fillMaxWidth()) { Text("Edit") }
            OutlinedButton({
                // The PDF path follows the same admin/portal split as the loader; the file is
                // named after the id, for example proposal-42.pdf.
                export((if (admin) "/api/proposals/" else "/api/portal/proposals/") + id + "/pdf", "proposal-$id.pdf")
            }, Modifier.fillMaxWidth()) { Text("Download PDF") }
        }
    }
}

@Composable
fun ProposalDetailConfirmLabel(a: String) = Text(when (a) { "send" -> "Send"; "accept" -> "Accept"; else -> "Decline" })

// A new account is a prospect: it can sign in and see proposals until an admin approves it.
@Composable
fun SignupForm() {
    // Each field's state is remembered inside map over a fixed list of four labels, so the
    // remember calls run in the same order on every composition.
    val fields = listOf("Name", "E-mail", "Phone", "Password").map { it to remember { mutableStateOf("") } }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Create account", style = MaterialTheme.typography.titleLarge)
        if (done) {
            Text("Account created. Sign in to see your proposals.")
            return@Column
        }
        fields.forEach { (label, v) ->
            OutlinedTextField(
                v.value, { v.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
                visualTransformation = if (label == "Password") PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = if (label == "Phone") KeyboardType.Phone else KeyboardType.Text),
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Sign up stays disabled until all four fields are non-blank, and busy is passed in while
        // the request runs.
        GradientButton("Sign up", enabled = fields.all { it.second.value.isNotBlank() }, busy = busy) {
            busy = true; error = null
            scope.launch {
                try {
                    // The destructuring relies on the order Name, E-mail, Phone, Password in
                    // fields.
                    val (name, email, phone, password) = fields.map { it.second.value }
                    Api.json("/api/signup", "POST", JSONObject().put("name", name).put("email", email).put("phone", phone).put("password", password))
                    done = true
                } catch (e: Exception) {
                    error = e.message
                }
                // busy is reset after both success and failure; on success, done swaps the form
                // for the confirmation text at the next composition.
                busy = false
            }
        }
    }
}
