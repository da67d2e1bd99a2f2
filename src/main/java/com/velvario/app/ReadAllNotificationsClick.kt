/*
 * Click callback that launches readAllNotifications in the given scope, so the click returns at
 * once.
 */
package com.velvario.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReadAllNotificationsClick(
    private val scope: CoroutineScope,
    private val loader: Loader,
) : () -> Unit {
    override fun invoke() {
        scope.launch { readAllNotifications(loader) }
    }
}
