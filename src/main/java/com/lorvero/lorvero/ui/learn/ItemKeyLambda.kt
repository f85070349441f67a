/*
 * Keys each LearnComment by its id, so ids must be unique.
 */
package com.lorvero.lorvero.ui.learn

private val ItemKeyLambda: (LearnComment) -> Any = { it.id }
