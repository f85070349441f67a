/*
 * Key function that gives every item the same null key.
 */
package com.lorvero.lorvero.ui.learn

val nullItemKey: (LearnItem) -> Nothing? = { null }
