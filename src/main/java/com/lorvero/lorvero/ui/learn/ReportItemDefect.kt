package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.Graph

/** Defect report for the current item. No-op without a valid access token;
 *  failures are swallowed. */
suspend fun reportItemDefect(item: LearnItem) {
    runCatching {
        // Without a token the block ends early and no report is sent.
        val token = Graph.auth.validAccessToken() ?: return@runCatching
        LearnService.itemDefect(item.id, token)
    }
}
