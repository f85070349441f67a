/*
 * Models a merchant's weekly opening slots plus date-range holiday overrides, converts them to and
 * from JSON, and answers whether the shop is open at a given moment. Times are "HH:mm" strings
 * that minutes() turns into minute counts, and an end past 1440 runs into the next day. status()
 * takes today's slots from effectiveSlots(), where a matching holiday range beats the weekday
 * rule, then checks yesterday's overnight slots. summaryLines() and summaryText() show only the
 * weekly table, merging runs of identical days. parse() and toJson() share the "week" and
 * "holidays" keys.
 */
package com.lorvero.lorvero.ui.merchant

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 商家营业时间，可与 JSON 互相转换。
 *
 *  - 时段支持超过 24:00（如 "19:00"-"26:00"=次日 02:00），用分钟数 ≥1440 表示。
 */
data class BusinessHours(
    val week: Map<String, List<List<String>>>,   // mon..sun → 时段列表，如 "09:00"-"12:00"
    val holidays: List<Holiday>,
) {
    /** mode "closed"=整段不营业（忽略 slots），"special"=按该段时段营业 */
    data class Holiday(
        val from: String,        // YYYY-MM-DD（闭区间）
        val to: String,
        val mode: String,        // "closed" | "special"
        val slots: List<List<String>>,
        val note: String,
    )

    /**
     * holidayNote is the matched holiday's note, or null when no holiday matches or its note is
     * blank.
     */
    data class Status(val isOpen: Boolean, val holidayNote: String?)

    // 周槽位查询（自动补空，调用方不用查 null）
    fun slots(key: String): List<List<String>> = week[key] ?: emptyList()

    /** 是否配置过任何营业信息（false=未设置） */
    fun isConfigured(): Boolean = holidays.isNotEmpty() || dayKeys.any { slots(it).isNotEmpty() }

    /**
     * 某日"有效"营业时段：特殊日历段优先，其次周规则。
     * 返回 (时段, 假期note)。
     */
    fun effectiveSlots(cal: Calendar): Pair<List<List<String>>, String?> {
        val d = dateFmt.format(cal.time)
        // Zero-padded yyyy-MM-dd strings sort the same way as the dates they encode, so a string
        // range check works. When ranges overlap, the first holiday in list order wins.
        val hit = holidays.firstOrNull { d in it.from..it.to }
        // A "closed" holiday yields no slots, so the day reads as shut, but its note is still
        // returned.
        if (hit != null) return (if (hit.mode == "special") hit.slots else emptyList()) to hit.note.ifEmpty { null }
        return slots(dayKey(cal)) to null
    }

    fun status(now: Calendar = Calendar.getInstance()): Status? {
        if (!isConfigured()) return null // 未设置
        // Minutes since midnight, from 0 to 1439.
        val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val (today, note) = effectiveSlots(now)
        for (s in today) {
            // The end is capped at 1440, so a slot from "19:00" to "26:00" covers minutes 1140 to
            // 1439 today; the hours after midnight are handled by the loop below. Slots without
            // exactly two entries are skipped.
            if (s.size == 2 && cur >= minutes(s[0]) && cur < minOf(minutes(s[1]), 1440)) {
                return Status(true, note)
            }
        }
        // 跨夜：昨日某时段结束点 >1440 且现在仍早于它 → 仍在营业
        val yday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        for (s in effectiveSlots(yday).first) {
            // Example: yesterday's slot from "19:00" to "26:00" ends at 1560; at 01:30, cur is 90,
            // which is below 1560 - 1440 = 120, so the shop is open. The note returned is today's,
            // not yesterday's.
            if (s.size == 2 && minutes(s[1]) > 1440 && cur < minutes(s[1]) - 1440) {
                return Status(true, note)
            }
        }
        return Status(false, note)
    }

    /** 摘要行：按周表只读展示，相邻相同合并，不含假期日历 */
    fun summaryLines(): List<Pair<String, String>> {
        val lines = mutableListOf<Pair<String, String>>()
        var i = 0
        while (i < 7) {
            val s = slots(dayKeys[i])
            var j = i
            // Extends j while the next day's slots are equal. If Monday to Friday match, the label
            // is "周一至周五". Sunday never merges with Monday.
            while (j + 1 < 7 && slots(dayKeys[j + 1]) == s) j++
            val label = if (i == j) dayName(dayKeys[i]) else "${dayName(dayKeys[i])}至${dayName(dayKeys[j])}"
            lines.add(label to slotsText(s))
            i = j + 1
        }
        return lines
    }

    fun summaryText(): String = summaryLines().joinToString(" · ") { "${it.first} ${it.second}" }

    fun toJson(): JSONObject = JSONObject().apply {
        put("week", JSONObject().apply {
            for (d in dayKeys) put(d, JSONArray(slots(d).map { JSONArray(it) }))
        })
        put("holidays", JSONArray(holidays.map { h ->
            JSONObject().apply {
                put("from", h.from); put("to", h.to); put("mode", h.mode)
                put("slots", JSONArray(h.slots.map { JSONArray(it) }))
                put("note", h.note)
            }
        }))
    }

    companion object {
        val dayKeys = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
        /**
         * All seven keys with no slots, so isConfigured() is false.
         */
        val empty = BusinessHours(dayKeys.associateWith { emptyList() }, emptyList())

        private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        // Calendar.DAY_OF_WEEK=1(周日)..7(周六) → mon..sun
        fun dayKey(cal: Calendar): String = dayKeys[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7]

        fun minutes(t: String): Int {
            val p = t.split(":")
            // Malformed text or non-numeric parts count as 0, so "25:30" gives 1530 and "abc"
            // gives 0.
            if (p.size != 2) return 0
            return (p[0].toIntOrNull() ?: 0) * 60 + (p[1].toIntOrNull() ?: 0)
        }

        /**
         * Reverses minutes() for non-negative values, for example 1560 becomes "26:00".
         */
        fun timeString(v: Int): String = "%02d:%02d".format(Locale.US, v / 60, v % 60)

        /** 展示用时间文本：≥1440 显示为"次日HH:mm" */
        fun displayTime(t: String): String {
            val m = minutes(t)
            // Example: "26:30" gives m = 1590, then 150 / 60 = 2 and 1590 % 60 = 30, so the text
            // is "次日02:30".
            return if (m < 1440) t else "次日" + "%02d:%02d".format(Locale.US, (m - 1440) / 60, m % 60)
        }

        fun slotsText(slots: List<List<String>>): String =
            if (slots.isEmpty()) "休息" else slots.joinToString("  ") { "${displayTime(it[0])}-${displayTime(it[1])}" }

        /**
         * Any key that is not listed falls through to "周日".
         */
        fun dayName(key: String): String = when (key) {
            "mon" -> "周一"; "tue" -> "周二"; "wed" -> "周三"; "thu" -> "周四"
            "fri" -> "周五"; "sat" -> "周六"; else -> "周日"
        }

        /** 解析营业时间 JSON；缺少 week 时返回 null */
        fun parse(o: JSONObject?): BusinessHours? {
            if (o == null) return null
            val w = o.optJSONObject("week") ?: return null
            // Every day key is present; days missing from the JSON get empty lists.
            val week = dayKeys.associateWith { parseSlots(w.optJSONArray(it)) }
            val holidays = mutableListOf<Holiday>()
            val arr = o.optJSONArray("holidays")
            if (arr != null) for (i in 0 until arr.length()) {
                val h = arr.optJSONObject(i) ?: continue
                // Any mode other than "special" becomes "closed", and a missing from, to or note
                // becomes an empty string.
                holidays.add(Holiday(
                    from = h.optString("from", ""),
                    to = h.optString("to", ""),
                    mode = if (h.optString("mode") == "special") "special" else "closed",
                    slots = parseSlots(h.optJSONArray("slots")),
                    note = h.optString("note", ""),
                ))
            }
            return BusinessHours(week, holidays)
        }

        private fun parseSlots(arr: JSONArray?): List<List<String>> {
            if (arr == null) return emptyList()
            val out = mutableListOf<List<String>>()
            for (i in 0 until arr.length()) {
                val s = arr.optJSONArray(i) ?: continue
                // Entries that are not two-element arrays are dropped.
                if (s.length() != 2) continue
                out.add(listOf(s.optString(0), s.optString(1)))
            }
            return out
        }
    }
}
