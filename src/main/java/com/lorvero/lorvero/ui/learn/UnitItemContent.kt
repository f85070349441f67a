package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lists the course's units, each row followed by a small gap. */
fun LazyListScope.unitItems(
    rows: List<Pair<LearnUnit, Int>>,
    resp: LearnCourseResp,
    onOpenUnit: (Int, String) -> Unit,
) {
    // Each pair holds a unit and its row state; opening a unit passes its id with the kind of the
    // whole course.
    items(rows) { (unit, state) ->
        UnitRow(unit, state, { onOpenUnit(unit.id, resp.courseKind) })
        Spacer(Modifier.height(10.dp))
    }
}
