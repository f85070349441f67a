package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders the course at index, followed by a 10dp spacer, including after the last row.
 */
private class CourseItemContent(
    private val items: List<LearnCourse>,
    private val onOpenCourse: (Int, String, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, index: Int) {
        val c = items[index]
        // Passes that course's id, kind and title on click.
        CourseRow(course = c, onClick = { onOpenCourse(c.id, c.kind, c.title) })
        Spacer(Modifier.height(10.dp))
    }
}
