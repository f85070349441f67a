package com.lorvero.lorvero.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.core.AuthUser
import com.lorvero.lorvero.ui.merchant.MerchantModeStore

/**
 * These extensions only read the current value. Calling one inside composition subscribes the
 * caller to changes in that state.
 */
private fun MutableState<MyStats>.statsValue(
) = this.value

private fun MutableState<String>.pendingValue(
) = this.value

private fun MutableState<String?>.urlValue(
) = this.value

private fun MutableState<String>.messageValue(
) = this.value

private fun contactSupport(context: android.content.Context) {
    // startActivity throws when no app handles mailto; catching it turns that case into a short
    // toast instead of a crash.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"))
        )
    }.onFailure {
        android.widget.Toast.makeText(context, "未找到邮件应用", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/**
 * Both merchant-mode toggles go through MerchantModeStore with the given context.
 */
internal fun disableMerchantMode(context: android.content.Context) = MerchantModeStore.set(context, false)

internal fun enableMerchantMode(context: android.content.Context) = MerchantModeStore.set(context, true)

internal fun openMerchant(onNavigate: (String) -> Unit) = onNavigate("merchant")

internal fun openContactSupportFirst(context: android.content.Context) = contactSupport(context)

internal fun openMenu(onNavigate: (String) -> Unit) = onNavigate("menu")

internal fun openSettings(onNavigate: (String) -> Unit) = onNavigate("settings")

/**
 * All four user openers build the same route, "user/" followed by the user's id.
 */
internal fun openUserFirst(onNavigate: (String) -> Unit, user: AuthUser) = onNavigate("user/${user.id}")

internal fun openGrowth(onNavigate: (String) -> Unit) = onNavigate("growth")

internal fun openUserSecond(onNavigate: (String) -> Unit, user: AuthUser) = onNavigate("user/${user.id}")

internal fun openUserThird(onNavigate: (String) -> Unit, user: AuthUser) = onNavigate("user/${user.id}")

internal fun openUserFourth(onNavigate: (String) -> Unit, user: AuthUser) = onNavigate("user/${user.id}")

internal fun openMyComments(onNavigate: (String) -> Unit) = onNavigate("mycomments")

internal fun openAgent(onNavigate: (String) -> Unit) = onNavigate("agent")

internal fun openInvite(onNavigate: (String) -> Unit) = onNavigate("invite")

internal fun openMyPosts(onNavigate: (String) -> Unit) = onNavigate("myposts")

internal fun openMyFavorites(onNavigate: (String) -> Unit) = onNavigate("myfavorites")

internal fun showMessageTabHint(context: android.content.Context) = android.widget.Toast.makeText(context, "请到消息 tab 查看", android.widget.Toast.LENGTH_SHORT).show()

internal fun openViewHistory(onNavigate: (String) -> Unit) = onNavigate("viewhistory")

// A value prefixed with "url:" opens that address in a browser; anything else only shows a hint.
internal fun openChannel(context: android.content.Context, pending: String?) {
            // A null value is treated as empty, so it takes the hint branch.
            val p = pending ?: ""
            when {
                p.startsWith("url:") -> {
                    // Only the leading prefix is removed: "url:abc" opens "abc", and a bare "url:"
                    // yields an empty address.
                    val url = p.removePrefix("url:")
                    // Any failure to start the viewer, such as no handler for the address, is
                    // caught here and shows nothing.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
                else -> android.widget.Toast.makeText(context, "频道页即将上线", android.widget.Toast.LENGTH_SHORT).show()
            }
        }

internal fun openLearn(onNavigate: (String) -> Unit) = onNavigate("learn")

internal fun openGames(onNavigate: (String) -> Unit) = onNavigate("games")

internal fun openDice(onNavigate: (String) -> Unit) = onNavigate("games/dice")

internal fun noOpFirst() = Unit

internal fun noOpSecond() = Unit

internal fun noOpThird() = Unit

internal fun openContactSupportSecond(context: android.content.Context) = contactSupport(context)

@Composable
private fun TopPill(icon: ImageVector, text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the text beside the icon carries the meaning.
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = Color.Black.copy(.85f))
        Spacer(Modifier.width(4.dp))
        Text(
            text, color = Color.Black.copy(.85f),
            fontSize = 14.sp, fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun TopIcon(icon: ImageVector, onClick: () -> Unit) {
    Icon(
        icon, null,
        modifier = Modifier.size(22.dp).clickable(onClick = onClick),
        tint = Color.Black.copy(.85f),
    )
}

@Composable
private fun RowScope.StatCell(value: Int, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value.toString(),
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Text(label, color = Color.Gray, fontSize = 13.sp)
    }
}
