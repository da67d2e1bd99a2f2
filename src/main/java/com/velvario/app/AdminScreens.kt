/*
 * Holds the admin dashboard, the client list and detail, a generic field editor, the hardware
 * list, an embedded server page, the profile tab and a helper for id routes. Each list or detail
 * screen creates a loader for one API path and hands it to LoadedScreen, whose content lambda
 * receives the parsed JsonValue and emits lazy-list items. JsonValue turns missing fields into
 * empty strings or empty lists, so the rendering code needs no null checks. EditScreen is the only
 * screen that writes back: it merges edited text with the loaded values, then sends POST or PUT
 * and pops back. ProfileTab reads and writes session data in Store.
 */
package com.velvario.app

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun AdminHome(nav: NavController) {
    val l = rememberLoader("/api/dashboard")
    // AdminHomeBar(nav) returns a receiver lambda, which is invoked here with the actions scope as
    // this.
    LoadedScreen("Dashboard", l, actions = { AdminHomeBar(nav)(this) }) { d ->
        item { AmountCard("Outstanding", d["outstanding"], listOf("Overdue" to money(d["overdue"]), "Paid this month" to money(d["paid_month"]))) }
        item {
            Card {
                // Each pair maps a label to a dashboard field. Values go through .s, so a missing
                // count shows blank and a number such as 3.0 prints as 3.
                listOf("Clients" to "clients", "Pending sign-ups" to "prospects", "Open tickets" to "open_tickets",
                    "Pending payments" to "pending_payments", "Devices offline" to "devices_offline").forEach { (k, f) -> LabelValueRow(k, d[f].s) }
            }
        }
    }
}

@Composable
fun ClientsTab(nav: NavController) {
    val l = rememberLoader("/api/clients")
    LoadedScreen("Clients", l) { d ->
        item { SignupsBlock(nav) }
        items(d.list, key = { it.id }) { c ->
            Card(onClick = OpenClient(nav, c)) {
                Text(c["name"].s, fontWeight = FontWeight.SemiBold)
                // Only fields that are present are joined, so a client with neither email nor
                // phone gets an empty second line.
                Text(listOfNotNull(c["email"].str, c["phone"].str).joinToString(" · "), fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
fun ClientDetail(nav: NavController, id: String) {
    val l = rememberLoader("/api/clients/$id")
    // The title is the loaded name once data exists, otherwise "Client". The body shows one row
    // per key, sorted by JsonValue.keys, and nested objects appear as their JSON text.
    LoadedScreen(l.data?.get("name")?.str ?: "Client", l, nav, actions = {
        IconButton(onClick = { nav.navigate("edit/clients/$id") }) { Icon(Icons.Default.Edit, "Edit") }
    }) { c -> item { Card { c.keys.forEach { LabelValueRow(it, c[it].s) } } } }
}

/** Edits the plain fields of /api/e/id, one text field a key; id "new" creates one from /api/e/new. */
@Composable
fun EditScreen(nav: NavController, e: String, id: String) {
    val l = rememberLoader("/api/$e/$id")
    // Only keys the user has typed into are stored here; every other key falls back to the loaded
    // value, both in its field and in the saved body.
    val fields = remember { mutableStateMapOf<String, String>() }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LoadedScreen(if (id == "new") "New" else "Edit", l, nav) { d ->
        val keys = d.keys.filter { it != "id" && d[it].v !is JSONObject && d[it].v !is JSONArray }
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                keys.forEach { k ->
                    OutlinedTextField(fields[k] ?: d[k].s, { fields[k] = it }, Modifier.fillMaxWidth(), label = { Text(k) })
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                GradientButton("Save", busy = busy) {
                    // error is cleared before each attempt, so a message from an earlier failure
                    // does not linger.
                    busy = true; error = null
                    scope.launch {
                        try {
                            val b = JSONObject()
                            // Every editable key is sent as a string, changed or not; for example,
                            // a loaded 5.0 is sent as "5".
                            keys.forEach { b.put(it, fields[it] ?: d[it].s) }
                            // "new" posts to the collection path, and any other id is sent with
                            // PUT to the item path.
                            if (id == "new") Api.json("/api/$e", "POST", b) else Api.json("/api/$e/$id", "PUT", b)
                            // The screen is left only when the request returns without throwing;
                            // on failure the form stays open with its edits.
                            nav.popBackStack()
                        } catch (x: Exception) {
                            // The message may be null, in which case no error line shows.
                            error = x.message
                        }
                        // This runs after both outcomes; after a success the screen has already
                        // been popped.
                        busy = false
                    }
                }
            }
        }
    }
}

@Composable
fun HardwareScreen(nav: NavController) {
    val l = rememberLoader("/api/hardware")
    LoadedScreen("Hardware", l, nav) { d ->
        if (d.list.isEmpty()) item { Empty(Icons.Default.Router, "No devices") }
        items(d.list, key = { it.id }) { h ->
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(h["name"].s, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Pill(h["status"].s)
                }
                // Absent fields are dropped, so the line lists only the type, client and location
                // values that exist.
                Text(listOfNotNull(h["type"].str, h["client"].str, h["location"].str).joinToString(" · "),
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** A server page, opened with the session's token. */
@Composable
fun EmbeddedScreen(nav: NavController, title: String, route: String) {
    Scaffold(topBar = { Bar(title, nav) }) { pad ->
        AndroidView({
            // The factory runs once, when the view is created. A WebViewClient keeps link
            // navigation inside this view instead of handing it to a browser.
            WebView(it).apply {
                webViewClient = WebViewClient()
                // The URL is Store.base with route appended as given, and the bearer header goes
                // with this first request.
                loadUrl(Store.base + route, mapOf("Authorization" to "Bearer ${Store.token}"))
            }
        }, Modifier.padding(pad).fillMaxSize())
    }
}

/** The profile; as the admin's "More" tab it also links the admin routes that no tab holds. */
@Composable
fun ProfileTab(nav: NavController, activity: MainActivity, more: Boolean) {
    // bio starts from Store.biometric, and each toggle writes both, so the switch and the stored
    // flag stay equal; MainActivity reads the flag in onCreate to decide whether to lock.
    var bio by remember { mutableStateOf(Store.biometric) }
    Scaffold(topBar = { Bar(if (more) "More" else "Profile") }) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState())) {
            Card {
                Text(Store.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
                Text(Store.role.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // These extra links appear only in the admin's More tab, not in a client's Profile
            // tab.
            if (more) {
                Header("Admin")
                ClickRow(Icons.Default.Description, "Proposals") { nav.navigate("proposals") }
                ClickRow(Icons.Default.Router, "Hardware") { nav.navigate("hardware") }
            }
            Header("Security")
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Biometric lock", Modifier.weight(1f))
                Switch(bio, { bio = it; Store.biometric = it })
            }
            Header("Account")
            // signOut clears the session, and the activity then shows the sign-in screen.
            ClickRow(Icons.AutoMirrored.Filled.Logout, "Sign out") { activity.signOut() }
        }
    }
}

/** Routes that take an id; each pattern is registered in AppRootNavGraph. */
sealed class Screen(private val pattern: String) {
    /**
     * Replaces every "{id}" in the pattern; for example, ProspectDetail.route("42") gives
     * "client/42".
     */
    fun route(id: String) = pattern.replace("{id}", id)
    // A prospect is an account like any client, so its detail is the client's.
    object ProspectDetail : Screen("client/{id}")
}
