/*
 * Shows a text button that opens a confirmation dialog, and runs the caller's onConfirm only when
 * the dialog's confirm button is pressed. A remembered Boolean belonging to each call site
 * controls whether the dialog is shown.
 */
package am.ds.brokerx8.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * "Փոխել սերվերը" կոճակ — հրացրնում է [AlertDialog]:
 * Հաստատելու դեպքում կանչում է [onConfirm]-ը:
 */
@Composable
fun ChangeServerButton(
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier
) {
    // remember keeps the flag across recompositions, so the dialog stays open until it is closed.
    var dialogOpen by remember { mutableStateOf(false) }

    TextButton(
        onClick = { dialogOpen = true },
        modifier = modifier
    ) {
        Text("Փոխել սերվերը", color = Color.Black)
    }

    if (dialogOpen) {
        // Tapping outside, pressing back, or pressing the dismiss button only clears the flag and
        // never calls onConfirm.
        AlertDialog(
            onDismissRequest = { dialogOpen = false },
            title = { Text("Հաստատում") },
            text = { Text("Ստուգե՞լ սերվերը և ոչ ճիշտից սխալ է տարբերվում") },
            confirmButton = {
                TextButton(
                    onClick = {
                        dialogOpen = false
                        onConfirm()
                    }
                ) { Text("Ջնջել") }
            },
            dismissButton = {
                TextButton(onClick = { dialogOpen = false }) {
                    Text("Չեղարկել")
                }
            }
        )
    }
}
