/*
 * Signs in as the seeded client Casey, id 2, and checks the client screens against PortalStub's
 * seeded invoices, notifications and proposals, including what is shown after the server stops.
 */
package com.velvario.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientTest : AppTest() {
    @Test fun balanceAddsUpTheOpenInvoices() {
        launch("client@portal.test")
        waitFor("Balance due")
        // Balance is Unpaid plus Overdue, 105 + 60 = 165; 60 is the overdue part and 120 the paid
        // INV-1001.
        assertTrue(has("$165.00") && has("$60.00") && has("$120.00"))
    }

    @Test fun invoicePdfReachesTheShareSheet() {
        launch("client@portal.test")
        tab("Invoices")
        click("INV-1002")
        // INV-1002 holds Hosting 2 × 45 and Domain 1 × 15, totalling 105.
        waitFor("Domain × 1")
        assertTrue(has("$105.00") && has("Unpaid"))
        click("Download PDF")
        val pdf = shared()
        // The PDF text is plain ASCII in its content stream, so the number and item name survive
        // decoding.
        assertTrue(pdf.startsWith("%PDF") && "INV-1002" in pdf && "Domain" in pdf)
    }

    @Test fun readAllClearsTheUnreadNotifications() {
        launch("client@portal.test")
        waitFor("Balance due")
        rule.onNodeWithContentDescription("Notifications").performClick()
        waitFor("Proposal P-1 sent")
        // Of Casey's three notifications, ids 1 and 2 are unread.
        assertEquals(2, rule.onAllNodesWithText("New").fetchSemanticsNodes().size)
        click("Read all")
        waitGone("New")
        assertTrue(server.notifications.filter { it.getInt("user_id") == 2 }.all { it.getBoolean("read") })
    }

    @Test fun acceptingAProposalChangesItsStatus() {
        launch("client@portal.test")
        tab("Proposals")
        click("Network upgrade")
        click("Accept")
        waitFor("Accept this proposal?")
        // The confirm dialog repeats Accept; the last match is its button.
        rule.onAllNodesWithText("Accept").onLast().performClick()
        click("OK")
        waitFor("Accepted")
        assertEquals("Accepted", server.proposals.first { it.getInt("id") == 1 }.getString("status"))
    }

    @Test fun cachedListShowsOfflineAndUncachedOneOffersRetry() {
        launch("client@portal.test")
        tab("Invoices")
        waitFor("INV-1002")
        // Invoices was loaded before the stop and Tickets was not, which separates the two
        // expected states.
        server.stop()
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("Offline: showing saved data")
        assertTrue(has("INV-1002"))
        tab("Tickets")
        waitFor("Couldn't load")
        assertTrue(has("Retry"))
    }
}
