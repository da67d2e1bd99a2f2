/*
 * Composable that draws a "Read all" text button. Clicking it launches readAllNotifications in the
 * supplied scope, which posts the read request and then reloads the loader.
 */
package com.velvario.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

class ReadAllButtonContent(
    private val scope: CoroutineScope,
    private val loader: Loader,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        TextButton(onClick = ReadAllNotificationsClick(scope, loader), content = { Text("Read all") })
    }
}
