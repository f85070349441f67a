/*
 * Four kinds a fill cell can take; the enum holds no logic.
 */
package com.lorvero.lorvero.ui.learn

internal enum class FillCellKind { FIXED, EMPTY, FILLED, REVEALED }
