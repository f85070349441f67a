/*
 * Asks the Q&A store for a detailed explanation of the item.
 */
package com.lorvero.lorvero.ui.learn

val explainDetailed: suspend (LearnItem) -> Unit = { item -> LearnQaStore.explainItem(item.id, "detailed") }
