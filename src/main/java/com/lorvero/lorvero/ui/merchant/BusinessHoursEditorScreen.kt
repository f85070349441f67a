/*
 * Edits a merchant's weekly hours and special dates in local state, then hands a new BusinessHours
 * to onSave. week maps each day key to a list of two-string slots, start then end, and holidays
 * holds Holiday entries. pickerTarget routes the SlotPicker result either to a day or to a holiday
 * by index, and a form dialog appends new holidays. The lists are re-sorted on every add and again
 * on save, and nothing leaves this screen until the save button calls onSave and then onDismiss.
 */
package com.lorvero.lorvero.ui.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.messages.FullScreenPage

/**
 * The accent color is shared by the add links, the picked values in SlotPicker and the save
 * button.
 */
private val HoursAccent = Color(0xFFE05A25)

/** Label of a slot value in minutes; values past 24:00 read as "次日HH:mm". */
internal fun label(slot: Int): String = BusinessHours.displayTime(BusinessHours.timeString(slot))

/**
 * Weekly hours and holiday editor. Each day's slots and each holiday's slots are kept sorted by
 * start time, holidays by their first day; overlapping slots are kept as entered.
 */
@Composable
fun BusinessHoursEditorScreen(
    initialText: BusinessHours?,
    onSave: (BusinessHours) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every day key gets an entry, empty when there are no slots, and a null input is read through
    // BusinessHours.empty.
    val week = remember { mutableStateOf((initialText ?: BusinessHours.empty).let { h -> BusinessHours.dayKeys.associateWith { h.slots(it) } }) }
    // A null input starts with no holidays.
    val holidays = remember { mutableStateOf(initialText?.holidays ?: emptyList()) }
    // Day key (or "holiday:<index>") the slot picker adds to; null when closed.
    val pickerTarget = remember { mutableStateOf<String?>(null) }
    val showHolidayForm = remember { mutableStateOf(false) }
    FullScreenPage(title = "营业时间", onBack = onDismiss, background = Color(0xFFF5F5F5)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp)) {
                Text("每周营业时间", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Rows follow the order of dayKeys, and a day with no slots shows 休息 instead of
                // chips.
                BusinessHours.dayKeys.forEach { day ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(BusinessHours.dayName(day), fontSize = 14.sp, modifier = Modifier.width(48.dp))
                        FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            val slots = week.value[day].orEmpty()
                            if (slots.isEmpty()) Text("休息", color = Color(0xFFBBBBBB), fontSize = 13.sp)
                            // Tapping a chip removes it using list minus with a list of one slot,
                            // which drops every equal slot, so exact duplicates disappear
                            // together.
                            slots.forEach { s ->
                                Text(
                                    "${BusinessHours.displayTime(s[0])}-${BusinessHours.displayTime(s[1])} ×",
                                    fontSize = 13.sp,
                                    modifier = Modifier.clickable { week.value = week.value + (day to slots - listOf(s)) },
                                )
                            }
                        }
                        // Opening the picker with the day key makes the picked slot go to this
                        // day.
                        Text("+ 时段", color = HoursAccent, fontSize = 13.sp, modifier = Modifier.clickable { pickerTarget.value = day })
                    }
                }
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("节假日 / 特殊日期", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // This only opens the form; the new holiday is added when the form is
                    // confirmed.
                    Text("+ 添加", color = HoursAccent, fontSize = 13.sp, modifier = Modifier.clickable { showHolidayForm.value = true })
                }
                holidays.value.forEachIndexed { i, h ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A one-day entry, where from equals to, shows a single date instead
                            // of a range.
                            Text(if (h.from == h.to) h.from else "${h.from} 至 ${h.to}", fontSize = 13.sp)
                            // The time text appears only for "special" entries; every other mode
                            // reads as closed, and a non-empty note is appended.
                            Text(
                                (if (h.mode == "special") BusinessHours.slotsText(h.slots) else "不营业") + if (h.note.isNotEmpty()) " · ${h.note}" else "",
                                color = Color.Gray, fontSize = 12.sp,
                            )
                        }
                        // Only "special" entries can take slots, so a closed holiday has no add
                        // link.
                        if (h.mode == "special") {
                            // The target holds the entry's current list index, and the picker
                            // branch below parses it back with toInt.
                            Text("+ 时段", color = HoursAccent, fontSize = 13.sp, modifier = Modifier.clickable { pickerTarget.value = "holiday:$i" })
                            Spacer(Modifier.width(10.dp))
                        }
                        // Deleting by index removes only this entry, even when another entry has
                        // the same dates.
                        Text("删除", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.clickable { holidays.value = holidays.value.filterIndexed { j, _ -> j != i } })
                    }
                }
            }
        }
        // Everything is sorted once more before saving, so onSave gets ordered slots and holidays
        // whatever the order of edits, and then onDismiss closes the screen.
        Button(
            onClick = {
                val sortedWeek = week.value.mapValues { (_, slots) -> slots.sortedWith(BusinessHoursEditorSlotComparator<List<String>>()) }
                val sortedHolidays = holidays.value
                    .map { it.copy(slots = it.slots.sortedWith(HolidayEditorSlotComparator<List<String>>())) }
                    .sortedWith(BusinessHoursEditorHolidayComparator<BusinessHours.Holiday>())
                onSave(BusinessHours(sortedWeek, sortedHolidays))
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth().padding(12.dp).height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = HoursAccent),
        ) { Text("保存", fontSize = 16.sp) }
    }
    // The picker is closed before the slot is applied, so a pick adds exactly one slot.
    pickerTarget.value?.let { target ->
        SlotPicker(onDismiss = { pickerTarget.value = null }) { slot ->
            pickerTarget.value = null
            if (target.startsWith("holiday:")) {
                // The index is the position at the time the picker opened; the modal picker keeps
                // the list from changing in between.
                val index = target.removePrefix("holiday:").toInt()
                holidays.value = holidays.value.mapIndexed { i, h ->
                    if (i == index) h.copy(slots = (h.slots + listOf(slot)).sortedWith(HolidayEditorSlotComparator<List<String>>())) else h
                }
            } else {
                // The day's list is rebuilt with the new slot and re-sorted, and an equal slot
                // already there is kept beside it.
                week.value = week.value + (target to (week.value[target].orEmpty() + listOf(slot)).sortedWith(BusinessHoursEditorSlotComparator<List<String>>()))
            }
        }
    }
    // The fields are remembered inside this if, so they reset to empty every time the form opens
    // again.
    if (showHolidayForm.value) {
        val from = remember { mutableStateOf("") }
        val to = remember { mutableStateOf("") }
        val note = remember { mutableStateOf("") }
        val special = remember { mutableStateOf(false) }
        // When the dates fail the pattern, the form stays open and nothing is added. An empty end
        // date takes the start date and gives a one-day entry, and the new entry starts with no
        // slots.
        AlertDialog(
            onDismissRequest = { showHolidayForm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val d = Regex("\\d{4}-\\d{2}-\\d{2}")
                    val end = to.value.trim().ifEmpty { from.value.trim() }
                    if (!d.matches(from.value.trim()) || !d.matches(end)) return@TextButton
                    showHolidayForm.value = false
                    holidays.value = (holidays.value + BusinessHours.Holiday(
                        from.value.trim(), end, if (special.value) "special" else "closed", emptyList(), note.value.trim(),
                    )).sortedWith(BusinessHoursEditorHolidayComparator<BusinessHours.Holiday>())
                }) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { showHolidayForm.value = false }) { Text("取消") } },
            title = { Text("添加特殊日期") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(from.value, { from.value = it }, label = { Text("开始日期 YYYY-MM-DD") }, singleLine = true)
                    OutlinedTextField(to.value, { to.value = it }, label = { Text("结束日期（选填）") }, singleLine = true)
                    OutlinedTextField(note.value, { note.value = it }, label = { Text("备注") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (special.value) "特殊营业时间" else "全天不营业", fontSize = 14.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = { special.value = !special.value }) { Text("切换") }
                    }
                }
            },
        )
    }
}

/** Start and end pickers in half-hour steps; the end may run past midnight into the next day. */
@Composable
private fun SlotPicker(onDismiss: () -> Unit, onPick: (List<String>) -> Unit) {
    // The default range is 540 to 1080 minutes, which is 09:00 to 18:00.
    val start = remember { mutableIntStateOf(9 * 60) }
    val end = remember { mutableIntStateOf(18 * 60) }
    // The confirm button picks only when the end is later than the start; otherwise nothing
    // happens and the dialog stays open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (end.intValue > start.intValue) onPick(listOf(BusinessHours.timeString(start.intValue), BusinessHours.timeString(end.intValue)))
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("选择时段") },
        text = {
            Row(Modifier.height(240.dp)) {
                LazyColumn(Modifier.weight(1f)) {
                    // Start values run from 0 to 1410 minutes in 30-minute steps, so the latest
                    // start is 23:30 on the same day.
                    items(48) { i ->
                        val v = i * 30
                        Text(SlotPickerLabelFunctionOne(v), color = if (v == start.intValue) HoursAccent else Color.Black,
                            modifier = Modifier.fillMaxWidth().clickable { start.intValue = v }.padding(8.dp))
                    }
                }
                LazyColumn(Modifier.weight(1f)) {
                    // End values run from 30 to 2880 minutes, so an end such as 1560 lies past
                    // 1440 and falls on the next day, letting a slot run through midnight.
                    items(96) { i ->
                        val v = (i + 1) * 30
                        Text(SlotPickerLabelFunctionTwo(v), color = if (v == end.intValue) HoursAccent else Color.Black,
                            modifier = Modifier.fillMaxWidth().clickable { end.intValue = v }.padding(8.dp))
                    }
                }
            }
        },
    )
}
