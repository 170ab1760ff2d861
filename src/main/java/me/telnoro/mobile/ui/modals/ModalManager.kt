/*
 * Keeps at most one app-wide modal in Compose state and draws it. Any code calls show or hide on
 * ModalManager, and ModalHost, placed in a composition, recomposes to show a loading dialog, an
 * error alert or nothing. A new show replaces the current modal, since there is no queue. Neither
 * dialog dismisses itself on back or outside taps, and the alert's button only runs onConfirm, so
 * the modal stays until some caller runs hide.
 */
package me.telnoro.mobile.ui.modals

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import me.telnoro.mobile.ui.modals.types.ModalType

/** Holds the one modal shown over the app; ModalHost draws it. */
object ModalManager {
    /**
     * Compose state, so every ModalHost reading it recomposes on change; writes made outside
     * composition appear only once the snapshot is applied.
     */
    var current: ModalType? by mutableStateOf(null)
        private set

    fun show(type: ModalType) {
        current = type
    }

    fun hide() {
        current = null
    }
}

/** Draws the modal that ModalManager holds, if any, over the screen. */
@Composable
fun ModalHost() {
    // The when has one branch per ModalType subtype plus null, so a new subtype is drawn only once
    // it gets a branch here.
    when (val modal = ModalManager.current) {
        is ModalType.Loading -> Dialog(onDismissRequest = {}) {
            Surface(shape = MaterialTheme.shapes.medium) {
                Row(Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator()
                    Spacer(Modifier.width(16.dp))
                    Text(modal.message)
                }
            }
        }
        is ModalType.Error -> AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = modal.onConfirm) { Text(modal.confirmText) } },
            title = { Text(modal.title) },
            text = { Text(modal.message) }
        )
        null -> Unit
    }
}
