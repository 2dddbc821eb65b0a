/*
 * Filters an orders list by an inclusive day range and a partner name, and draws the chip bar that
 * edits those filters. The caller holds the filter values as ISO day strings (yyyy-MM-dd) or null.
 * OrdersFilterBar only shows them and reports changes through onFrom, onTo and onPartner, while
 * matches applies the same strings to each OrderSummary. Local state only tracks which date dialog
 * is open and whether the partner menu is expanded. The date chips open a DatePickerDialog, the
 * partner chip opens a dropdown, and each chip's close icon sends null for its filter.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.db.OrderSummary
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** An ISO day (yyyy-MM-dd, a time part is ignored) as shown in the app: 2025-01-15 gives 15.01.2025. */
internal fun isoDay(iso: String): String =
    LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

/** In-memory filtering for the orders list. */
fun OrderSummary.matches(from: String?, to: String?, partner: String?): Boolean {
    // A null filter is skipped. Partner is compared by exact string equality, so any difference in
    // case or spacing excludes the order.
    if (partner != null && partnerName != partner) return false
    if (from != null || to != null) {
        // createdAt is read as epoch millis and turned into a calendar day in the device's default
        // zone, so the day depends on the local clock rather than UTC. This only runs when at
        // least one date bound is set.
        val day = Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
        // Both bounds are inclusive: from=2025-01-15 and to=2025-01-15 keep only orders created
        // that day. LocalDate.parse throws on anything that is not yyyy-MM-dd.
        if (from != null && day < LocalDate.parse(from)) return false
        if (to != null && day > LocalDate.parse(to)) return false
    }
    // Reached only when every non-null filter passed, so with all three filters null every order
    // matches.
    return true
}

/**
 * Date-range (from/to) + partner filter chips.
 */
@Composable
fun OrdersFilterBar(
    from: String?,
    to: String?,
    partner: String?,
    partners: List<String>,
    onFrom: (String?) -> Unit,
    onTo: (String?) -> Unit,
    onPartner: (String?) -> Unit,
    /** Sum and count of the orders matching the active filters. */
    total: Double,
    count: Int,
) {
    // Tracks the open date dialog, with null meaning none. Only "from" edits the from bound; any
    // other non-null value edits to. remember keeps it across recompositions but not across
    // configuration changes.
    var picking by remember { mutableStateOf<String?>(null) } // "from" | "to"
    var partnerMenu by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth()) {
    // Scrolls horizontally so the chips stay reachable when set values make their labels long.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the stored ISO day through isoDay. Tapping opens the picker for this bound, and
        // the close icon clears it with onFrom(null).
        Chip(
            label = stringResource(R.string.report_from),
            value = from?.let { isoDay(it) },
            icon = Icons.Default.DateRange,
            onClick = { picking = "from" },
            onClear = { onFrom(null) },
        )
        Chip(
            label = stringResource(R.string.report_to),
            value = to?.let { isoDay(it) },
            icon = Icons.Default.DateRange,
            onClick = { picking = "to" },
            onClear = { onTo(null) },
        )
        // The Box anchors the DropdownMenu to the partner chip, so the menu opens at the chip.
        Box(contentAlignment = Alignment.TopStart) {
            Chip(
                label = stringResource(R.string.orders_filter_partner),
                value = partner,
                icon = Icons.Default.Person,
                onClick = { partnerMenu = true },
                onClear = { onPartner(null) },
            )
            DropdownMenu(expanded = partnerMenu, onDismissRequest = { partnerMenu = false }) {
                // The "all" entry clears the partner filter, the same as the chip's close icon,
                // and closes the menu.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.orders_filter_partner_all)) },
                    onClick = {
                        onPartner(null)
                        partnerMenu = false
                    },
                )
                for (name in partners) {
                    // The current partner is shown semibold. Selecting an entry passes the name
                    // exactly as listed, which matches then compares by equality.
                    DropdownMenuItem(
                        text = { Text(name, fontWeight = if (name == partner) FontWeight.SemiBold else null) },
                        onClick = {
                            onPartner(name)
                            partnerMenu = false
                        },
                    )
                }
            }
        }
    }
    // Filtered total + order count of everything matching the active filters.
    if (from != null || to != null || partner != null) {
        // Shown only while at least one filter is set. total and count come from the caller, and
        // this only formats them.
        Text(
            stringResource(R.string.orders_filter_total, money(total), count),
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    }

    // The dialog is composed only while picking is non-null, and every closing path sets it back
    // to null. The picker starts at the stored day, or today if unset, as midnight UTC millis,
    // because the Material3 DatePicker works in UTC millis.
    picking?.let { which ->
        val pre = if (which == "from") from else to
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = (pre?.let { LocalDate.parse(it) } ?: LocalDate.now())
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli(),
        )
        // Confirm converts the selection back through UTC, so the picked calendar day is stored
        // unchanged. With no selection, confirm only closes the dialog.
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        val day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                        // Keep the range ordered: pushing the far end past the
                        // other pushes the other too.
                        if (which == "from") {
                            onFrom(day.toString())
                            // Example: with to=2025-01-10, picking from=2025-01-20 sets both
                            // bounds to 2025-01-20, a one-day range. The caller receives two
                            // separate callbacks.
                            if (to != null && day > LocalDate.parse(to)) onTo(day.toString())
                        } else {
                            onTo(day.toString())
                            // Mirror case: with from=2025-01-20, picking to=2025-01-10 also moves
                            // from to 2025-01-10.
                            if (from != null && day < LocalDate.parse(from)) onFrom(day.toString())
                        }
                    }
                    picking = null
                }) { Text(stringResource(R.string.dlg_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { picking = null }) { Text(stringResource(R.string.dlg_cancel)) }
            },
        ) { DatePicker(state = pickerState) }
    }
}

/**
 * A filter chip that is selected exactly when value is non-null. The chip body calls onClick, and
 * only the trailing close icon calls onClear.
 */
@Composable
private fun Chip(
    label: String,
    value: String?,
    icon: ImageVector,
    onClick: () -> Unit,
    onClear: () -> Unit,
) {
    FilterChip(
        selected = value != null,
        onClick = onClick,
        label = {
            // When a value is set it follows the label; kept to one line.
            Text(
                text = if (value == null) label else "$label\u055D $value",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        leadingIcon = { Icon(icon, null, Modifier.size(18.dp)) },
        trailingIcon = if (value != null) {
            {
                // Present only when a value is set. Its own clickable runs onClear, giving a clear
                // action separate from the chip's onClick.
                Icon(
                    Icons.Default.Close,
                    stringResource(R.string.orders_filter_clear),
                    Modifier
                        .size(18.dp)
                        .clickable(onClick = onClear),
                )
            }
        } else null,
    )
}
