/*
 * Disposing this effect result unregisters the dice-cup listener from the sensor manager, so it
 * gets no further sensor events.
 */
package com.lorvero.lorvero.ui.games

import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

private class DiceCupSensorDisposable(private val manager: SensorManager, private val listener: DiceCupSensorListener) : DisposableEffectResult { override fun dispose() { manager.unregisterListener(listener) } }
