/*
 * Drives the dice cup screen with an accelerometer added to Robolectric's shadow SensorManager.
 * shake hands one reading to the registered listeners, and openedSum opens the cup, reads the
 * number from the total text, then closes it again. The screen size is fixed by the qualifiers so
 * the layout is the same on each run.
 */
package com.lorvero.lorvero.ui.games

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.ui.theme.LorveroTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiceCupTest {
    @get:Rule val compose = phoneComposeRule()

    private val sensors = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Registered when the test instance is built, before setContent, so the screen finds an
     * accelerometer when it registers its listener.
     */
    private val accelerometer: Sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensors).addSensor(it) }

    private fun shake() {
        // The event is delivered once composition is idle. waitForIdle then lets the screen finish
        // reacting before the cup is opened.
        compose.runOnIdle {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(3f, 18f, 9.8f)).build())
        }
        compose.waitForIdle()
    }

    /** The sum shown when the cup is opened. */
    private fun openedSum(): Int {
        compose.onNodeWithText("开盖").performClick()
        val text = compose.onNode(hasText("合计", substring = true)).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        compose.onNodeWithText("合盖").performClick()
        // Takes the first run of digits in the total text, for example "合计 23" gives 23.
        return Regex("\\d+").find(text)!!.value.toInt()
    }

    @Test fun shakingRollsTheChosenCountOfDice() {
        compose.setContent { LorveroTheme { DiceCupScreen(onBack = {}) } }
        // Five taps of ＋ give 10 dice, so the count starts at five.
        repeat(5) { compose.onNodeWithText("＋").performClick() }
        compose.onNodeWithText("10 颗骰子").assertExists()
        // Opening and closing the cup restarts the listener, so each shake rolls (no debounce wait).
        val sums = (1..5).map { shake(); openedSum() }
        // Ten dice of 1 to 6 each must total between 10 and 60.
        assertTrue(sums.all { it in 10..60 })
        // Differing totals show that each shake rolled anew instead of keeping one result.
        assertTrue("five shakes gave the same total $sums", sums.toSet().size > 1)
        // Nine taps of − take the count from 10 down to 1.
        repeat(9) { compose.onNodeWithText("−").performClick() }
        compose.onNodeWithText("1 颗骰子").assertExists()
        shake()
        assertTrue(openedSum() in 1..6)
    }
}
