package com.velvario.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellTest : AppTest() {
    @Test fun clientSignsInSeesClientTabsAndSignsOut() {
        launch("client@portal.test")
        waitFor("Balance due")
        listOf("Invoices", "Proposals", "Tickets", "Profile").forEach { assertTrue(it, has(it)) }
        assertFalse(has("Accounting"))
        click("Profile")
        click("Sign out")
        waitFor("Sign in")
        assertTrue(Store.token == null && Store.cacheDir.listFiles()!!.isEmpty())
    }
}
