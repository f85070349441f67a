/*
 * A compact text-field composable that wraps BasicTextField and draws the input inside a rounded,
 * padded background box. While the value is empty, a one-line placeholder is shown in that box. A
 * remembered FocusRequester is attached to the caller's modifier, so the field can take focus as
 * soon as it appears. Single-line mode overrides the caller's line limit.
 */
package com.lorvero.lorvero.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 紧凑输入框。
 *
 * 占位文字作为 `decorationBox` 插槽传给 BasicTextField，
 * 与真实输入放在同一个带圆角背景的 Box 中。
 */
@Composable
fun CompactInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    maxLines: Int = 4,
    background: Color = Color.White,
    textColor: Color = Color.Black,
    placeholderColor: Color = Color.Gray,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focus: Boolean = false
) {
    // focus = true asks for the keyboard as soon as the field is shown.
    val focusRequester = remember { FocusRequester() }
    // The effect runs after composition, once the focusRequester modifier below is attached. It
    // restarts whenever focus changes, so a later switch from false to true also requests focus.
    // Switching back to false does not clear focus.
    LaunchedEffect(focus) { if (focus) focusRequester.requestFocus() }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.focusRequester(focusRequester),
        enabled = enabled,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        textStyle = TextStyle(color = textColor, fontSize = 15.sp),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        cursorBrush = SolidColor(Color(0xFFF5222D)),
        // placeholder 与真实输入共享同一个 Box
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .background(background, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder is drawn only while value is empty and before innerTextField, so
                // the cursor and typed text render on top of it.
                if (value.isEmpty()) {
                    Text(placeholder, color = placeholderColor, fontSize = 14.sp, maxLines = 1)
                }
                innerTextField()
            }
        }
    )
}
