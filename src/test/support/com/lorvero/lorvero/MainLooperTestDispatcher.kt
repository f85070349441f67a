@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.lorvero.lorvero

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * The compose rule's effect dispatcher as a phone runs it: a resumed coroutine runs on the main
 * looper, as with Dispatchers.Main, while delays keep the rule's virtual clock. Each task is queued on
 * the rule's scheduler (so the rule's own runTest loop can run it too) and the main looper is asked to
 * run the scheduler. With the rule's default, an UnconfinedTestDispatcher, a screen's effect resumed
 * on the worker that finished its HTTP call, so the rest of that effect and the recomposition it
 * started raced the main thread. The rule takes only a TestDispatcher, whose constructor and event
 * queue are internal to kotlinx.coroutines, hence the suppression above.
 */
class MainLooperTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        scheduler.registerEvent(this, 0, block, context) { false }
        scheduler.sendDispatchEvent(context)
        Handler(Looper.getMainLooper()).post { scheduler.runCurrent() }
    }
}
