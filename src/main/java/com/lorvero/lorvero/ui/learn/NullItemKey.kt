package com.lorvero.lorvero.ui.learn

/** LazyColumn items 的默认回调：对任何条目都返回 null。 */
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored; every item yields null.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
