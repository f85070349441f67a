/*
 * Submits an email change once, when this content enters composition. It sends the current user's
 * id, the new address and the verification code to the remote auth service. On success it passes
 * the back callback and the result to a toast; on failure it writes the shared error state.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns every state holder. This function reads user, newEmail and code, and writes only
 * errorMessage, so the caller's UI shows failures through recomposition.
 */
@Composable
private fun ColumnScope.ChangeEmailContent(scope: CoroutineScope, onBack: () -> Unit, user: State<UserProfile?>, email: MutableState<String>, code: MutableState<String>, errorMessage: MutableState<String?>, newEmail: MutableState<String>, sending: MutableState<Boolean>) {
    // A Unit key runs the effect once per entry into composition, not on every recomposition. Work
    // launched into the caller's scope is not cancelled when this effect leaves composition.
    LaunchedEffect(Unit) { scope.launch {

        // Values are read when the coroutine runs. A missing profile yields an empty id, and a
        // failure without a message shows the fixed fallback text.
        Graph.remoteAuth.changeEmail(user.value?.id.orEmpty(), newEmail.value, code.value)
            .onSuccess { FeedbackContext.showToast(onBack, it) }
            .onFailure { errorMessage.value = it.message ?: "发送验证码失败" }

    } }
}
