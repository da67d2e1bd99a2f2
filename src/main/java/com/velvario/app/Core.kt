package com.velvario.app

import java.text.NumberFormat
import java.util.Locale

/** Formats an amount as US currency. */
fun money(j: JsonValue): String = money(j.num ?: 0.0)
/**
 * Fixed to Locale.US, so 1234.5 gives "$1,234.50" on any device.
 */
fun money(d: Double): String = NumberFormat.getCurrencyInstance(Locale.US).format(d)
