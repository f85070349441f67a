/*
 * Shares a checked flag and a level label, volatile so they can be read across threads.
 */
package com.lorvero.lorvero.ui.agent

object AgentCache {
    @Volatile var checked = false
    @Volatile var levelLabel: String? = null
}
