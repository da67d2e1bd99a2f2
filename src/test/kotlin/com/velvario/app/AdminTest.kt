/*
 * Drives the app, signed in as the seeded admin, through each admin screen. Each test checks what
 * the screen shows and what PortalStub's in-memory lists hold afterwards. Tests move by tab and
 * click and wait on text, because requests finish asynchronously; then they read server.users,
 * invoices, payments or proposals directly. saveEdit waits for an edit form to close, and find
 * walks the view tree for a WebView.
 */
package com.velvario.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdminTest : AppTest() {
    @Test fun homeShowsTheBusinessAndOpensNotifications() {
        launch("admin@portal.test")
        waitFor("Outstanding")
        // Outstanding is Unpaid plus Overdue: INV-1002 is 2 × 45 + 15 = 105 and INV-1003 is 60,
        // giving 165; overdue alone is 60.
        assertTrue(has("$165.00") && has("$60.00"))
        rule.onNodeWithContentDescription("Notifications").performClick()
        // The admin's one seeded notification, id 4, has this title.
        waitFor("New sign-up")
    }

    @Test fun approvingASignupMovesItToTheClients() {
        launch("admin@portal.test")
        tab("Clients")
        // Jordan Prospect, id 3, is the only seeded user with prospect true.
        waitFor("PENDING SIGN-UPS · 1")
        assertEquals(1, rule.onAllNodesWithText("Jordan Prospect").fetchSemanticsNodes().size)
        click("Approve")
        waitFor("PENDING SIGN-UPS · 0")
        // Approving sets prospect false and billing true; the swipe on the scrollable list is
        // expected to reload it so Jordan appears among the clients.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("Jordan Prospect")
        assertFalse(server.users.first { it.getInt("id") == 3 }.getBoolean("prospect"))
    }

    @Test fun editingAClientFieldIsSavedAndShown() {
        launch("admin@portal.test")
        tab("Clients")
        click("Casey Client")
        waitFor("555-0102")
        rule.onNodeWithContentDescription("Edit").performClick()
        waitFor("phone")
        // The field is found by its current value, the seeded phone of Casey, id 2.
        rule.onNodeWithText("555-0102").performTextReplacement("555-9999")
        saveEdit()
        waitFor("555-9999")
        // PortalStub.update keeps text as text when the old value was neither number nor boolean,
        // so phone stays a string.
        assertEquals("555-9999", server.users.first { it.getInt("id") == 2 }.getString("phone"))
    }

    @Test fun verifyingPaysTheInvoiceAndRejectingKeepsTheReason() {
        launch("admin@portal.test")
        tab("Accounting")
        // Both seeded payments start pending, hence the count 2.
        click("Pending · 2")
        waitFor("Bank transfer TRX-5531")
        click("Verify")
        // Verifying payment 1 also sets its invoice, id 2, to Paid.
        waitGone("Bank transfer TRX-5531")
        assertEquals("Paid", server.invoices.first { it.getInt("id") == 2 }.getString("status"))
        // Only payment 2 is still pending, so this Reject acts on it.
        click("Reject")
        rule.onNodeWithText("Reason").performTextInput("No such transfer")
        // With the dialog open there are two Reject nodes; the last is taken as the confirm
        // button.
        rule.onAllNodesWithText("Reject").onLast().performClick()
        waitFor("No pending payments")
        assertEquals("No such transfer", server.payments.first { it.getInt("id") == 2 }.getString("reason"))
    }

    @Test fun generatingMakesDraftsOncePerPeriod() {
        launch("admin@portal.test")
        tab("Accounting")
        repeat(2) { n ->
            click("Generate")
            click("Create")
            // Only Casey is billed and not a prospect, so the first run makes one draft; the
            // second finds that period already invoiced and makes none: n = 0 expects 1, n = 1
            // expects 0.
            waitFor("Created ${1 - n} draft invoices for", substring = true)
            click("OK")
        }
        waitFor("Draft")
        // Three seeded invoices plus the single draft.
        assertEquals(4, server.invoices.size)
    }

    @Test fun exportReachesTheShareSheetAndReportOpensWithTheToken() {
        launch("admin@portal.test")
        tab("Accounting")
        click("Tools")
        click("Export invoices (CSV)")
        // The export writes a header and one row per invoice; three invoices give four lines.
        assertTrue(shared().lines().let { it[0] == "number,client,date,due,status,total" && it.size == 4 })
        click("Revenue report")
        var web: WebView? = null
        // The WebView can sit anywhere in the view tree, so each poll searches the whole tree
        // until it appears.
        rule.waitUntil(10_000) { app.onActivity { web = find(it.window.decorView) }; web != null }
        val s = shadowOf(web)
        assertEquals(server.url + "/reports/revenue", s.lastLoadedUrl)
        // The server refuses even its HTML pages without a valid bearer token, so the token must
        // travel with the load.
        assertEquals("Bearer ${Store.token}", s.lastAdditionalHttpHeaders["Authorization"])
    }

    /** Saves the edit screen and waits until it has gone back. */
    private fun saveEdit() {
        click("Save")
        // No node accepting text input is taken as the sign that the form has closed.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Depth-first: a WebView returns itself, a ViewGroup gives the first match among its children
     * in order, any other view gives null.
     */
    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test fun hardwareShowsEachDevicesStatus() {
        launch("admin@portal.test")
        tab("More")
        click("Hardware")
        waitFor("Backup NAS")
        // The three seeded devices hold these three statuses, one each.
        assertTrue(has("Online") && has("Offline") && has("Unknown"))
    }

    @Test fun newProposalIsFilteredByStatusAndSent() {
        launch("admin@portal.test")
        tab("More")
        click("Proposals")
        rule.onNodeWithContentDescription("New proposal").performClick()
        waitFor("title")
        // Fields are found by their key names; client_id 2 is Casey, and the new proposal starts
        // as Draft.
        mapOf("title" to "Web shop", "client_id" to "2", "total" to "900").forEach { (k, v) -> rule.onNodeWithText(k).performTextReplacement(v) }
        saveEdit()
        waitFor("Web shop")
        // The Draft filter hides Network upgrade, which is Sent.
        click("Draft")
        waitGone("Network upgrade")
        click("Web shop")
        click("Send to client")
        rule.onAllNodesWithText("Send").onLast().performClick()
        // Sending answers with the client's e-mail, which the screen is expected to show.
        waitFor("client@portal.test", substring = true)
        // New proposals are appended, so it is last.
        assertEquals("Sent", server.proposals.last().getString("status"))
    }
}
