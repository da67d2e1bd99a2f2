/*
 * Checks what surrounds the tabbed screens: sign-in for both roles, a wrong password, sign-up,
 * sign-out, a session the server rejects and the biometric lock. Some tests close the activity and
 * launch it again, so that state kept in Store between launches is exercised.
 */
package com.velvario.app

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellTest : AppTest() {
    @Test fun clientSignsInSeesClientTabsAndSignsOut() {
        launch("client@portal.test")
        waitFor("Balance due")
        // Client tabs appear, and the admin-only Accounting does not.
        listOf("Invoices", "Proposals", "Tickets", "Profile").forEach { assertTrue(it, has(it)) }
        assertFalse(has("Accounting"))
        tab("Profile")
        click("Sign out")
        waitFor("Sign in")
        // Signing out is expected to clear the token and every cached file.
        assertTrue(Store.token == null && Store.cacheDir.listFiles()!!.isEmpty())
    }

    @Test fun wrongPasswordShowsServerMessageThenAdminSignsIn() {
        // The server answers 401 with this message, which the screen must show.
        launch("admin@portal.test", "nope")
        waitFor("Wrong e-mail or password")
        rule.onNodeWithText("Password").performTextReplacement("admin123")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Outstanding")
        listOf("Home", "Clients", "Tickets", "Accounting", "More").forEach { assertTrue(it, has(it)) }
        // The admin home shows no client Balance.
        assertFalse(has("Balance"))
    }

    @Test fun signUpMakesAProspectThatCanSignIn() {
        launch()
        click("Create account")
        // Taking the last match picks one node when a label's text appears more than once.
        mapOf("Name" to "Robin New", "E-mail" to "robin@portal.test", "Phone" to "555-0199", "Password" to "robin123").forEach { (k, v) ->
            rule.onAllNodesWithText(k).onLast().performTextInput(v)
        }
        click("Sign up")
        waitFor("Account created", substring = true)
        // Sign-ups are stored with prospect true and billing false.
        assertTrue(server.users.single { it.getString("email") == "robin@portal.test" }.getBoolean("prospect"))
        app.close()
        launch("robin@portal.test")
        tab("Proposals")
        // The portal list leaves out drafts and the new user owns no proposals, so it is empty.
        waitFor("No proposals")
    }

    @Test fun rejectedSessionDropsToSignIn() {
        launch("client@portal.test")
        waitFor("Balance due")
        // With no tokens left, the next request gets 401 Please sign in again.
        server.tokens.clear()
        tab("Invoices")
        waitFor("Sign in")
        assertNull(Store.token)
    }

    @Test fun biometricLockAsksBeforeTheShell() {
        launch("client@portal.test")
        tab("Profile")
        rule.onNode(isToggleable()).performClick()
        assertTrue(Store.biometric)
        app.close()
        launch()
        waitFor("Unlock")
        assertFalse(has("Balance due") || has("Profile"))
        // The prompt is expected to run as a fragment under this tag.
        app.onActivity { assertNotNull(it.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment")) }
    }
}
