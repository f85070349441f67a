/*
 * Wraps an item-based key function so it can be called with a list index.
 */
package com.lorvero.lorvero.ui.learn

/**
 * LazyColumn key 回调：下标 -> key(items[下标])。
 */
class LearnDefectsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    // 传入的是条目下标：先取条目，再求其 key
    override fun invoke(p1: Any?): Any? {
        val index = (p1 as Number).toInt()
        // An index outside items throws from the list lookup.
        return key(items[index])
    }
}
