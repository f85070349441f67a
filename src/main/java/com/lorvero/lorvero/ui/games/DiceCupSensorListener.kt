package com.lorvero.lorvero.ui.games

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

// Rolls when the acceleration exceeds 2.2 g, at most once every 800 ms.
private class DiceCupSensorListener(private val lastShake: Ref.LongRef, private val canRoll: Boolean, private val diceCountState: MutableIntState, private val valuesState: MutableState<List<Int>>, private val scatterState: MutableState<List<Float>>, private val rollTickState: MutableIntState, private val context: Context) : SensorEventListener { override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {} override fun onSensorChanged(event: SensorEvent) { val x = event.values[0]; val y = event.values[1]; val z = event.values[2]; val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH; if (gForce > 2.2f && System.currentTimeMillis() - lastShake.element > 800) { lastShake.element = System.currentTimeMillis(); attemptRoll(canRoll, diceCountState, valuesState, scatterState, rollTickState, context) } } }
