/*
 * Renders the reply bar of the ticket detail screen from state holders owned by the caller, so it
 * stores no state of its own. Reading those holders inside invoke makes the bar recompose whenever
 * they change. The checkbox and the text field write back through setter objects, and the send
 * button receives every holder together with the scope, ticket id, haptics, loader and context.
 */
package com.velvario.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Reply area at the bottom of the ticket detail screen: optional internal-note toggle for admins,
// then the reply field and the send button.
internal class TicketDetailContent(
  private val admin: Boolean,
  private val internalNote: MutableState<Boolean>,
  private val reply: MutableState<String>,
  private val sending: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val id: String,
  private val haptic: HapticFeedback,
  private val loader: Loader,
) {
  @Composable
  operator fun invoke() {
    // imePadding lifts the whole bar above the soft keyboard before the 12dp inset is applied.
    Column(
      modifier = Modifier.imePadding().padding(12.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Non-admins never see the toggle, but internalNote still reaches the send action with
      // whatever value the caller set.
      if (admin) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
        ) {
          // The setter is remembered without keys, so the internalNote holder must stay the same
          // object for the life of this call site.
          Checkbox(
            checked = internalNote.value,
            onCheckedChange = remember { TicketDetailInternalSetter(internalNote) },
          )
          Text(
            text = "Internal note (client won't see)",
            fontSize = 13.sp,
          )
        }
      }
      Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
      ) {
        // weight(1f) gives the field all width left after the button, and Bottom row alignment
        // keeps the button level with the last of up to 5 lines.
        OutlinedTextField(
          value = reply.value,
          onValueChange = remember { TicketDetailReplySetter(reply) },
          modifier = Modifier.weight(1f),
          placeholder = { Text("Write a reply") },
          maxLines = 5,
          shape = RoundedCornerShape(22.dp),
        )
        // For example, "   " stays disabled and "ok" stays disabled while sending is true; only
        // "ok" with sending false enables.
        val sendEnabled = !reply.value.isBlank() && !sending.value
        // The action is built anew on each recomposition, and LocalContext.current is read here
        // because composition locals are only readable in composable scope.
        IconButton(
          onClick = TicketDetailSendAction(scope, id, haptic, loader, sending, reply, internalNote, LocalContext.current),
          enabled = sendEnabled,
          content = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) },
        )
      }
    }
  }
}
