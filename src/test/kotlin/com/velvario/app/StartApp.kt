package com.velvario.app

import android.graphics.Bitmap
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/** The README's start command (not a test): the stub server, then MainActivity signed in with a seeded
 *  account; prints what the first screen shows and, with native graphics, saves target/first-screen.png. */
class StartApp : AppTest() {
    @Test fun start() {
        launch(System.getProperty("email", "client@portal.test"))
        rule.waitUntil(10_000) { has("$", substring = true) }
        println(rule.onRoot().printToString(maxDepth = 30))
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) app.onActivity {
            File("target/first-screen.png").outputStream().use { o -> it.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, o) }
        }
    }
}
