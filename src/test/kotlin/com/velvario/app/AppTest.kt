package com.velvario.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.velvario.app.stubs.AndroidKeyStoreStub
import com.velvario.app.stubs.PortalStub
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the stub server, points Store.base at it and drives MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: PortalStub
    lateinit var app: ActivityScenario<MainActivity>

    @Before fun startServer() {
        AndroidKeyStoreStub.install()
        server = PortalStub()
        Store.base = server.url
    }

    @After fun stopServer() = server.stop()

    fun launch(email: String? = null, password: String = email.orEmpty().substringBefore('@') + "123") {
        app = ActivityScenario.launch(MainActivity::class.java)
        if (email != null) signIn(email, password)
    }

    fun signIn(email: String, password: String) {
        rule.onNodeWithText("E-mail").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    fun has(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { has(text, substring) }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        rule.onAllNodesWithText(text, substring).onFirst().performClick()
    }
}
