package com.lanrania.aispace.utils

import android.content.Context
import android.text.format.DateFormat
import java.util.Calendar

/**
 * A conversation's time in the drawer: the time of day for today, the month and day for this
 * year, the full date before that.
 */
fun formatConversationTime(context: Context, timestamp: Long): String {
    val then = Calendar.getInstance().apply { timeInMillis = timestamp }
    val now = Calendar.getInstance()
    val sameYear = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
    val pattern = when {
        sameYear && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ->
            if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
        sameYear -> "MM/dd"
        else -> "yyyy/MM/dd"
    }
    return DateFormat.format(pattern, then).toString()
}

/** A message's time of day. */
fun formatTime(date: java.util.Date): String = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(date)

/** How long ago a time was, in the platform's words ("5 minutes ago", "Yesterday"). */
fun formatTimeAgo(context: Context, timestamp: Long): String =
    android.text.format.DateUtils.getRelativeTimeSpanString(
        timestamp, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS
    ).toString()
