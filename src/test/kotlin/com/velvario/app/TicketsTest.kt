/*
 * Runs the ticket flows for both roles: opening a ticket with a chosen category and priority,
 * replying, keeping internal notes from the client, and refusing a non-numeric client id.
 * newTicket opens the form and fills subject, message and, for admins, the client id. reply sends
 * text and waits until it is shown.
 */
package com.velvario.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TicketsTest : AppTest() {
    private fun newTicket(subject: String, client: String? = null) {
        tab("Tickets")
        rule.onNodeWithContentDescription("New ticket").performClick()
        rule.onNodeWithText("Subject").performTextInput(subject)
        rule.onNodeWithText("Message").performTextInput("Details of $subject")
        client?.let { rule.onNodeWithText("Client id").performTextInput(it) }
    }

    private fun reply(text: String) {
        rule.onNodeWithText("Write a reply").performTextInput(text)
        // The send control is taken as the last node with the Button role.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onLast().performClick()
        waitFor(text)
    }

    @Test fun clientOpensATicketWithCategoryAndPriorityThenReplies() {
        launch("client@portal.test")
        newTicket("VPN is slow")
        click("Category: Billing")
        click("Technical")
        click("Priority: Normal")
        click("Urgent")
        click("Submit")
        waitGone("New ticket")
        val t = server.tickets.last()
        // For a client the server takes client_id from the signed-in user, 2; category and
        // priority are stored as sent.
        assertEquals(listOf("VPN is slow", "technical", "urgent", "2"), listOf("subject", "category", "priority", "client_id").map { t.get(it).toString() })
        click("VPN is slow")
        waitFor("Details of VPN is slow")
        reply("Still slow today")
    }

    @Test fun internalNoteShowsMarkedToAdminAndNeverToClient() {
        launch("admin@portal.test")
        tab("Tickets")
        click("Printer offline")
        waitFor("Check the toner first.")
        assertTrue(has("Internal note"))
        // The switch marks the reply internal; the server keeps internal true only for an admin.
        rule.onNode(isToggleable()).performClick()
        reply("Call the vendor")
        // Signs out in place and back in as the client within the same activity.
        app.onActivity { it.signOut() }
        signIn("client@portal.test", "client123")
        tab("Tickets")
        click("Printer offline")
        waitFor("The printer shows offline.")
        // The server drops internal messages for non-admins, so neither note may appear.
        assertFalse(has("Check the toner first.") || has("Call the vendor") || has("Internal note"))
    }

    @Test fun adminsNonNumericClientIdIsAnErrorAndSendsNothing() {
        launch("admin@portal.test")
        newTicket("Cabling", client = "abc")
        click("Submit")
        // "For input string" begins the message of a failed integer parse; one ticket left shows
        // no new ticket was made.
        waitFor("For input string", substring = true)
        assertEquals(1, server.tickets.size)
    }
}
