/*
 * Wraps an item-based contentType function so it can be called with a list index.
 */
package com.lorvero.lorvero.ui.learn

/** LazyColumn contentType 回调：下标 -> contentType(items[下标])。 */
class LearnDefectsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    // 传入的是条目下标：先取条目，再求其 contentType
    override fun invoke(p1: Any?): Any? {
        // Non-Number arguments fail the cast.
        val index = (p1 as Number).toInt()
        return contentType(items[index])
    }
}
