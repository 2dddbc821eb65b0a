/*
 * Compose widgets for entering order quantities and exchange rates, plus helpers that format an
 * AMD amount and map an order's state to a label and colour. QuantityControl keeps a showDialog
 * flag, which a long press on plus or a tap on the number sets. While the flag is true it shows
 * QuantityDialog. QuantityDialog and CurrencyRateDialog are thin wrappers that prefill the shared
 * NumberDialog. NumberDialog owns the edited text and parses it on every recomposition. Through
 * onDone it reports either a non-negative number or null for cancel, and the caller decides what
 * to apply.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun QuantityControl(quantity: Double, onChange: (Double) -> Unit, modifier: Modifier = Modifier) {
    // remember keeps the flag across recompositions, but it resets to false if the control leaves
    // the composition.
    var showDialog by remember { mutableStateOf(false) }
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // At zero or below, only the plus button shows. The minus button and the tappable number
        // appear once the quantity is above 0.
        if (quantity > 0) {
            // Minus clamps at zero, so a fractional quantity such as 0.4 becomes 0.0 rather than
            // -0.6.
            FilledTonalIconButton(
                onClick = { onChange((quantity - 1).coerceAtLeast(0.0)) },
                modifier = Modifier.size(36.dp),
            ) { Icon(Icons.Default.Remove, null, modifier = Modifier.size(18.dp)) }
            // Tapping the number is a second way into the dialog, besides the long press on plus.
            Text(
                qty(quantity),
                modifier = Modifier.widthIn(min = 44.dp).clickable { showDialog = true }
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
        // Tap adds one, long press opens the quantity dialog.
        Surface(
            modifier = Modifier.size(36.dp).clip(CircleShape)
                .combinedClickable(
                    onLongClickLabel = stringResource(R.string.order_quantity),
                    onLongClick = { showDialog = true },
                    onClick = { onChange(quantity + 1) },
                ),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp))
            }
        }
    }
    if (showDialog) {
        // Every result closes the dialog first. A null from cancel or dismiss leaves the quantity
        // unchanged, while a number replaces it outright rather than adding to it.
        QuantityDialog(quantity) { value ->
            showDialog = false
            value?.let(onChange)
        }
    }
}

@Composable
fun QuantityDialog(quantity: Double, onDone: (Double?) -> Unit) {
    NumberDialog(
        stringResource(R.string.order_quantity),
        initial = if (quantity > 0) qty(quantity).replace(" ", "") else "",
        quickSteps = (LocalContext.current.applicationContext as BrokerApp).prefs.quickSteps,
        onDone = onDone,
    )
}

/** An editable number with a keyboard that is already open, pre-filled with the
 *  current value and fully selected: typing replaces it, confirming applies it. */
@Composable
fun NumberDialog(title: String, initial: String, label: String? = null, quickSteps: List<Int> = emptyList(), onDone: (Double?) -> Unit) {
    // remember keeps only the first initial value, so a changed initial argument does not reset
    // the field while the dialog stays open.
    var text by remember { mutableStateOf(TextFieldValue(initial, TextRange(0, initial.length))) }
    // A comma counts as the decimal point, so "1,5" gives 1.5. Blank or non-numeric text gives
    // null.
    val parsed = text.text.replace(',', '.').trim().toDoubleOrNull()
    // Negative input such as "-2" parses but counts as invalid, which disables OK and makes the
    // keyboard's Done action do nothing.
    val valid = parsed != null && parsed >= 0
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on Unit, this runs once when the dialog enters composition. Focus goes to the field
    // before the keyboard is asked to show.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboard?.show()
    }
    // Dismissing outside the buttons reports null, the same as Cancel, so callers only need to
    // handle one cancel path.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.focusRequester(focusRequester),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (valid) onDone(parsed) }),
                    supportingText = label?.let { { Text(it) } },
                )
                // Quick steps add to the current parsed value, and empty or unparsable text counts
                // as 0. With an empty field, +5 computes 0.0 + 5. The new text gets the cursor at
                // its end instead of being fully selected, so further typing appends to it.
                if (quickSteps.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 8.dp)) {
                        // weight(1f) gives each step button an equal share of the row width,
                        // however many steps the preferences hold.
                        quickSteps.forEach { step ->
                            FilledTonalButton(
                                onClick = {
                                    val next = ((parsed ?: 0.0) + step)
                                    val value = qty(next).replace(" ", "")
                                    text = TextFieldValue(value, TextRange(value.length))
                                },
                                contentPadding = PaddingValues(horizontal = 10.dp),
                                modifier = Modifier.weight(1f),
                            ) { Text("+$step", maxLines = 1) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton({ onDone(parsed) }, enabled = valid) { Text(stringResource(R.string.order_ok)) }
        },
        dismissButton = {
            TextButton({ onDone(null) }) { Text(stringResource(R.string.order_cancel)) }
        },
    )
}

@Composable
fun CurrencyRateDialog(quantity: Double, onDone: (Double?) -> Unit) {
    // The same zero-means-empty rule as QuantityDialog applies, but the value is formatted with
    // money instead of qty. There are no quick steps, and the hint appears as supporting text
    // under the field.
    NumberDialog(
        stringResource(R.string.currency_rate_title),
        initial = if (quantity > 0) money(quantity).replace(" ", "") else "",
        label = stringResource(R.string.currency_rate_hint),
        onDone = onDone,
    )
}

/** "AMD …" conversion of a foreign-currency amount, or null when there
 *  is no rate to convert with. */
fun amd(value: Double, rate: Double): String? =
    if (rate > 0) "AMD " + money(value * rate) else null

/**
 * Branches are checked top to bottom, so the states draft, queued and failed win over any status.
 * Only otherwise does status decide. A null or unrecognised status falls through to the sent label
 * in the primary colour: state "sent" with status null gives exactly that.
 */
@Composable
fun orderStateText(state: String, status: String?): Pair<String, Color> = when {
    state == "draft" -> stringResource(R.string.state_draft) to MaterialTheme.colorScheme.onSurfaceVariant
    state == "queued" -> stringResource(R.string.state_queued) to MaterialTheme.colorScheme.tertiary
    state == "failed" -> stringResource(R.string.state_failed) to MaterialTheme.colorScheme.error
    // Processed takes its colour from the system dark-theme setting and a separate light/dark
    // pair, not from the Material colour scheme.
    status == "processed" -> stringResource(R.string.state_processed) to
        if (isSystemInDarkTheme()) ProcessedDark else ProcessedLight
    status == "deleted" -> stringResource(R.string.state_deleted) to MaterialTheme.colorScheme.error
    else -> stringResource(R.string.state_sent) to MaterialTheme.colorScheme.primary
}
