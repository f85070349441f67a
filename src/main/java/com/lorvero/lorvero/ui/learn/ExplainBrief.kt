/*
 * Asks the Q&A store for a brief explanation of the item.
 */
package com.lorvero.lorvero.ui.learn

val explainBrief: suspend (LearnItem) -> Unit = { item -> LearnQaStore.explainItem(item.id, "brief") }
