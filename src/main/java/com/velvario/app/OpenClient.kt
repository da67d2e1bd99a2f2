/*
 * Callable action that navigates the controller to the client route for j.id.
 */
package com.velvario.app

import androidx.navigation.NavController

class OpenClient(private val controller: NavController, private val j: JsonValue) : () -> Unit {
    override fun invoke() {
        controller.navigate("client/" + j.id)
    }
}
