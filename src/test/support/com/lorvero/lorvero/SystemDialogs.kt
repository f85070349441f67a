package com.lorvero.lorvero

import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat

/**
 * Stands in for the system's pickers and permission dialogs: each launch is answered at once with
 * what [answer] gives at that moment. Provide it through LocalActivityResultRegistryOwner.
 */
fun answeringRegistry(answer: () -> Any?) = object : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, answer())
        }
    }
}
