package com.velvario.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.velvario.app.stubs.AndroidKeyStoreStub
import com.velvario.app.stubs.PortalStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the stub server, points Store.base at it and drives MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Coroutines resume on the test's main thread, as the app's do on Android's.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    lateinit var server: PortalStub
    lateinit var app: ActivityScenario<MainActivity>

    @Before fun startServer() {
        AndroidKeyStoreStub.install()
        // FileProvider keeps each authority's roots in a static map; every test has a new data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = PortalStub()
        Store.base = server.url
    }

    @After fun stopServer() = server.stop()

    /** Seeded passwords are the e-mail's name and "123". */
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

    fun waitGone(text: String) = rule.waitUntil(10_000) { !has(text) }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        rule.onAllNodesWithText(text, substring).onFirst().performClick()
    }

    /** Opens a tab of the bottom bar (screens may show the same word). */
    fun tab(label: String) {
        waitFor(label)
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    /** The share sheet's file: its URI, which must be the FileProvider's, and the bytes behind it. */
    fun shared(): String {
        var sent: Intent? = null
        rule.waitUntil(10_000) { app.onActivity { sent = shadowOf(it).nextStartedActivity }; sent != null }
        assertEquals(Intent.ACTION_CHOOSER, sent!!.action)
        val uri = sent!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.velvario.app.files", "${uri.scheme}://${uri.authority}")
        var text = ""
        app.onActivity { text = it.contentResolver.openInputStream(uri)!!.readBytes().decodeToString() }
        return text
    }
}
