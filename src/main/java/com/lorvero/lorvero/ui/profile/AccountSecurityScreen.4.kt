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

// One settings row: icon, title, optional value on the right and a trailing arrow.
@Composable
private fun secRow(icon: ImageVector, title: String, value: String?, onClick: () -> Unit) {
    // Clickable comes before padding, so the whole padded row area responds to taps, not only the
    // content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = Color.Black.copy(alpha = 0.8f))
        Spacer(Modifier.size(12.dp))
        Text(title, fontSize = 15.5.sp)
        // The weighted spacer takes the leftover width, pushing the value and arrow to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // With a null value, only the arrow is shown after the spacer.
        if (value != null) {
            Text(value, color = Color.Gray, fontSize = 13.5.sp)
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFCCCCCC),
        )
    }
}

@Composable
private fun ChangeEmailPage(onBack: () -> Unit) {
    val user = Graph.auth.user.collectAsState()
    // Form state is remembered here and handed down as MutableState so the content can write back
    // and survive recomposition.
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newEmail = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ProfilePage("更换绑定邮箱", onBack) {
        ChangeEmailContent(scope, onBack, user, email, code, errorMessage, newEmail, sending)
    }
}

@Composable
private fun ColumnScope.ChangeEmailContent(scope: CoroutineScope, onBack: () -> Unit, user: State<UserProfile?>, email: MutableState<String>, code: MutableState<String>, errorMessage: MutableState<String?>, newEmail: MutableState<String>, sending: MutableState<Boolean>) {
    // The coroutine belongs to the page's remembered scope and is cancelled when the page leaves
    // composition.
    scope.launch {

        // On failure, the exception message is shown, or the fixed fallback text when it has none.
        Graph.remoteAuth.changeEmail(user.value?.id.orEmpty(), newEmail.value, code.value)
            .onSuccess { FeedbackContext.showToast(onBack, it) }
            .onFailure { errorMessage.value = it.message ?: "发送验证码失败" }

    }
}
