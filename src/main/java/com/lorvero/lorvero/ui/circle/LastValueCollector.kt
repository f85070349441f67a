package com.lorvero.lorvero.ui.circle

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** 收集 Int 类型 Flow，值变化时刷新 */
class LastValueCollector(private val last: Ref.IntRef, private val vm: CircleViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Refreshes only on a change; the first value equal to the starting ref does nothing.
        if (value != last.element) {
            last.element = value
            vm.refresh()
        }
    }
}
