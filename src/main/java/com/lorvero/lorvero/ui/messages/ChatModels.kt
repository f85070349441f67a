package com.lorvero.lorvero.ui.messages

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
 */
private fun serverFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("America/Sao_Paulo") // server timestamps are São Paulo time
}

/** Parse a server timestamp ("yyyy-MM-dd HH:mm:ss"). */
fun parseChatTime(s: String?): Date? =
    if (s == null) null else runCatching { serverFormat().parse(s) }.getOrNull()

private fun startOfDay(cal: Calendar): Long {
    val c = cal.clone() as Calendar
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis
}

private fun daysAgo(date: Date): Int {
    val now = Calendar.getInstance()
    val d = Calendar.getInstance().apply { time = date }
    // Compares midnights in the device's zone. 23:59 yesterday and 00:01 today count as 1 day
    // apart. Future dates go negative and fall to the absolute-date branch.
    return ((startOfDay(now) - startOfDay(d)) / 86400000L).toInt()
}

/**
 * Conversation list time: today → "HH:mm"; yesterday; 2–6 days → weekday;
 * otherwise absolute date. Formatted in the Chinese locale.
 */
fun conversationTimeText(s: String?): String {
    // Null or unparseable input gives an empty label.
    val date = parseChatTime(s) ?: return ""
    // Locale.CHINA makes "EEEE" produce Chinese weekday names.
    val f = { pattern: String -> SimpleDateFormat(pattern, Locale.CHINA).format(date) }
    return when (daysAgo(date)) {
        0 -> f("HH:mm")
        1 -> "昨天"
        in 2..6 -> f("EEEE")
        else -> f("yyyy/M/d")
    }
}

/** Time separator label between messages. */
fun separatorTimeText(date: Date): String {
    val f = { pattern: String -> SimpleDateFormat(pattern, Locale.CHINA).format(date) }
    return when (daysAgo(date)) {
        0 -> f("HH:mm")
        1 -> "昨天 ${f("HH:mm")}"
        in 2..6 -> f("EEEE HH:mm")
        else -> f("yyyy年M月d日 HH:mm")
    }
}
