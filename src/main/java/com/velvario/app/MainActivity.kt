/*
 * Runs the whole app in one activity that shows one of three screens: sign-in, a biometric lock or
 * the tabbed shell. The choice depends on two Compose-state flags, signedIn and locked, set from
 * Store in onCreate and later changed by sign-in, signOut and the biometric callback; each change
 * recomposes setContent and swaps the screen. Store.init must run before those reads. The shell
 * builds bottom tabs according to role and a NavHost whose graph comes from AppRootNavGraph.
 * Api.onUnauthorized is pointed at signOut on the UI thread, so Api can send the user back to
 * sign-in.
 */
package com.velvario.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : FragmentActivity() {
    /**
     * Compose state, so assigning it from a coroutine or callback swaps the root screen.
     */
    private var signedIn by mutableStateOf(false)
    /**
     * Set only in onCreate and cleared by a successful prompt, so a fresh sign-in in the same run
     * never locks.
     */
    private var locked by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the window uses it from the start.
        setTheme(R.style.Theme_RI)
        super.onCreate(savedInstanceState)
        // This must come before the Store reads on the next lines.
        Store.init(this)
        signedIn = Store.token != null
        locked = signedIn && Store.biometric
        Api.onUnauthorized = { runOnUiThread { signOut() } }
        setContent {
            RITheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Signed-out is checked first, so it wins even if locked is still true.
                    when {
                        !signedIn -> SignIn()
                        locked -> Locked()
                        else -> Shell()
                    }
                }
            }
        }
    }

    /** Forgets the session and the cached responses; the sign-in screen shows again. */
    fun signOut() {
        // With the token cleared, the next onCreate also starts at sign-in.
        Store.token = null; Store.role = null; Store.name = null
        Store.cacheClear()
        signedIn = false
    }

    private fun unlock() {
        // Only success is handled: a failed or cancelled prompt leaves locked true, and the Unlock
        // button can start another prompt.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { locked = false }
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder().setTitle("Unlock").setNegativeButtonText("Cancel").build()
        )
    }

    @Composable
    private fun Locked() {
        // Prompts once when the lock screen enters composition; later attempts go through the
        // button.
        LaunchedEffect(Unit) { unlock() }
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            Empty(Icons.Default.Lock, "Locked")
            TextButton(onClick = { unlock() }) { Text("Unlock") }
        }
    }

    @Composable
    private fun SignIn() {
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        var signup by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        Column(
            Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.logo), "Logo", Modifier.size(96.dp))
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is enabled only when both fields are non-blank.
            GradientButton("Sign in", enabled = email.isNotBlank() && password.isNotBlank(), busy = busy) {
                busy = true; error = null
                scope.launch {
                    try {
                        // The email is trimmed, and the password is sent exactly as typed.
                        val r = Api.json("/api/login", "POST", JSONObject().put("email", email.trim()).put("password", password))
                        // Absent fields are stored as null. Shell compares role to "admin", so any
                        // other value, null included, gets the client tabs.
                        Store.token = r["token"].str; Store.role = r["role"].str; Store.name = r["name"].str
                        // signedIn flips only after the three Store writes, so Shell reads the new
                        // role when it composes.
                        signedIn = true
                    } catch (e: Exception) {
                        // Falls back to a fixed text when the exception carries no message.
                        error = e.message ?: "Couldn't sign in"
                    }
                    busy = false
                }
            }
            TextButton(onClick = { signup = true }) { Text("Create account") }
        }
        // The sheet's dismiss callback clears signup, which removes the sheet.
        if (signup) SignupSheet { signup = false }
    }

    @Composable
    private fun Shell() {
        val nav = rememberNavController()
        val admin = Store.role == "admin"
        // The first entry of each list is both the NavHost start destination and the popUpTo
        // target below.
        val tabs = if (admin) listOf(
            Tab("home", "Home", Icons.Default.Home), Tab("clients", "Clients", Icons.Default.People),
            Tab("tickets", "Tickets", Icons.Default.SupportAgent), Tab("accounting", "Accounting", Icons.Default.AccountBalance),
            Tab("more", "More", Icons.Default.MoreHoriz),
        ) else listOf(
            Tab("balance", "Balance", Icons.Default.AccountBalanceWallet), Tab("invoices", "Invoices", Icons.AutoMirrored.Filled.ReceiptLong),
            Tab("proposals", "Proposals", Icons.Default.Description), Tab("tickets", "Tickets", Icons.Default.SupportAgent),
            Tab("profile", "Profile", Icons.Default.Person),
        )
        // Read as state, so the selected tab updates on every navigation, including back presses.
        val current = nav.currentBackStackEntryAsState().value?.destination?.route
        Scaffold(bottomBar = {
            NavigationBar {
                tabs.forEach { t ->
                    NavigationBarItem(
                        selected = current == t.route,
                        onClick = {
                            nav.navigate(t.route) { popUpTo(tabs[0].route) { saveState = true }; launchSingleTop = true; restoreState = true }
                        },
                        icon = { Icon(t.icon, null) }, label = { Text(t.label) }
                    )
                }
            }
        }) { pad ->
            NavHost(nav, tabs[0].route, Modifier.padding(pad)) { AppRootNavGraph(nav, this@MainActivity, admin) }
        }
    }
}

/** Content shared as lambdas: the notifications icon of AdminHomeBar and the empty pending list. */
internal object SharedContent {
    /**
     * As object fields, these lambdas are created once and the same instance is shared by every
     * caller.
     */
    val notificationsIcon: @Composable () -> Unit = { Icon(Icons.Default.Notifications, contentDescription = "Notifications") }
    val noPendingPayments: @Composable LazyItemScope.() -> Unit = { Empty(Icons.Default.TaskAlt, "No pending payments") }
}
