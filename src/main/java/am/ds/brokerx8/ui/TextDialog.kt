package am.ds.brokerx8.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Dialog that edits a text value of at most maxLength characters; onDone receives the trimmed
// text on confirm, or null when the dialog is dismissed.
@Composable
fun TextDialog(
    title: String,
    initial: String,
    maxLength: Int,
    onDone: (String?) -> Unit,
) {
    // initial is read only on first composition, so later changes to it are ignored; an initial
    // value longer than maxLength is kept, since only edits are checked.
    var text by remember { mutableStateOf(initial) }
    // An edit that would pass maxLength is dropped whole rather than cut, so an oversized paste
    // leaves the text unchanged.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        confirmButton = { TextButton(onClick = { onDone(text.trim()) }) { Text("ok") } },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text("отмена") } },
        title = { Text(title) },
        text = { OutlinedTextField(text, { if (it.length <= maxLength) text = it }) },
    )
}
