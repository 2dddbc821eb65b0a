/*
 * Formats numbers for display with a space between thousands groups; money keeps up to two
 * decimals and qty up to three.
 */
package am.ds.brokerx8.ui

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Locale.ROOT keeps '.' as the decimal mark, so money(1234567.891) gives "1 234 567.89".
 */
private val symbols = DecimalFormatSymbols(Locale.ROOT).apply { groupingSeparator = ' ' }

fun money(value: Double): String = DecimalFormat("#,##0.##", symbols).format(value)

fun qty(value: Double): String = DecimalFormat("#,##0.###", symbols).format(value)
