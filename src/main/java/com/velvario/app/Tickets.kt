/*
 * Provides the ticket list, the new-ticket sheet and the ticket thread. TicketsTab loads
 * /api/tickets, sorts the tickets by their created text, newest first, and opens the sheet from
 * the add button; the sheet's done callback launches a reload of that loader. The sheet keeps each
 * input in its own MutableState and hands those states to the change and submit handlers, so the
 * handlers write state the sheet reads. Category and priority hold the first element of a pair
 * from CATEGORIES or PRIORITIES and are shown by their labels through Picker. TicketDetail shows
 * status pills and the message thread and puts a reply bar in the bottom slot.
 */
package com.velvario.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.launch

/**
 * Each pair is the stored value followed by its label; the state keeps the value, and Picker shows
 * the label.
 */
val CATEGORIES = listOf("billing" to "Billing", "technical" to "Technical", "account" to "Account", "other" to "Other")
/**
 * The sheet starts priority at "normal", the second entry, rather than at the first.
 */
val PRIORITIES = listOf("low" to "Low", "normal" to "Normal", "high" to "High", "urgent" to "Urgent")

@Composable
fun TicketsTab(nav: NavController, admin: Boolean) {
    val l = rememberLoader("/api/tickets")
    val scope = rememberCoroutineScope()
    var new by remember { mutableStateOf(false) }
    Scaffold(
        topBar = { Bar("Tickets") },
        floatingActionButton = {
            FloatingActionButton(onClick = { new = true }) { Icon(Icons.Default.Add, "New ticket") }
        },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            Loaded(l) { d ->
                val ts = d.list.sortedByDescending { it["created"].s }
                if (ts.isEmpty()) item { Empty(Icons.Default.SupportAgent, "No tickets yet") }
                // Keyed by JsonValue.id, the same id the tap navigates with.
                items(ts, key = { it.id }) { t ->
                    Card(onClick = { nav.navigate("ticket/${t.id}") }) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(t["subject"].s, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            Pill(t["priority"].s)
                            Pill(t["status"].s)
                        }
                        // Only admins see the client name; a client user sees just "category ·
                        // created".
                        val sub = listOfNotNull(t["client"].str.takeIf { admin }, t["category"].str, t["created"].str)
                        Text(sub.joinToString(" · "), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
    // done launches the reload in this tab's scope, so the reload can outlive the sheet, and
    // dismiss clears new.
    if (new) NewTicketSheet(admin, { scope.launch { l.load() } }) { new = false }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewTicketSheet(admin: Boolean, done: () -> Unit, dismiss: () -> Unit) {
    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    // Starts at the first category's value, "billing".
    val category = remember { mutableStateOf(CATEGORIES[0].first) }
    val priority = remember { mutableStateOf("normal") }
    val client = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val hap = LocalHapticFeedback.current
    // skipPartiallyExpanded opens the sheet fully expanded instead of half height.
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("New ticket", style = MaterialTheme.typography.titleLarge)
            // remember keeps one handler per field across recompositions; the message field uses a
            // plain inline lambda instead.
            OutlinedTextField(subject.value, remember { NewTicketSubjectChange(subject) }, Modifier.fillMaxWidth(), label = { Text("Subject") })
            OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { Text("Message") }, minLines = 3)
            Picker("Category", CATEGORIES, category.value, remember { NewTicketCategoryChange(category) })
            Picker("Priority", PRIORITIES, priority.value, remember { NewTicketPriorityChange(priority) })
            // The client id field is shown only to admins. The keyboard shows digits, but the
            // value is still free text.
            if (admin) OutlinedTextField(
                client.value, remember { NewTicketClientChange(client) }, Modifier.fillMaxWidth(), label = { Text("Client id") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Submit needs a non-blank subject and message; category and priority always hold a
            // value.
            GradientButton(
                "Submit", enabled = subject.value.isNotBlank() && body.value.isNotBlank(), busy = busy.value,
                onClick = NewTicketSubmitAction(scope, admin, hap, done, dismiss, busy, subject, body, category, priority, client, err),
            )
        }
    }
}

// A button showing the chosen option's label; the dropdown lists the options.
@Composable
private fun Picker(label: String, options: List<Pair<String, String>>, value: String, onPick: (String) -> Unit) {
    val open = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open.value = true }, Modifier.fillMaxWidth()) {
            // Shows the label of the matching option, and an unknown value is shown raw, for
            // example "Priority: critical".
            Text("$label: " + (options.firstOrNull { it.first == value }?.second ?: value))
        }
        DropdownMenu(open.value, { open.value = false }) { PickerMenuContent(options, onPick, open) }
    }
}

@Composable
fun TicketDetail(nav: NavController, id: String, admin: Boolean) {
    val l = rememberLoader("/api/tickets/$id")
    // internal, reply and sending belong to the reply bar and are passed to TicketDetailContent
    // along with the loader.
    val internal = remember { mutableStateOf(false) }
    val reply = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val hap = LocalHapticFeedback.current
    Scaffold(
        topBar = { Bar(l.data?.get("subject")?.str ?: "Ticket", nav) },
        bottomBar = { TicketDetailContent(admin, internal, reply, sending, scope, id, hap, l)() },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            Loaded(l) { t ->
                item {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Missing fields reach Pill as empty strings.
                        Pill(t["status"].s); Pill(t["priority"].s); Pill(t["category"].s)
                    }
                }
                // The server sends internal notes to admins only.
                items(t["messages"].list) { m ->
                    Card {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(m["author"].s, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            // The flag reads false when absent, so a message without internal
                            // shows no pill.
                            if (m["internal"].bool) Pill("Internal note")
                        }
                        Text(m["body"].s)
                        Text(m["created"].s, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
