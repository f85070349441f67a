/*
 * Loads the profile banner's icon URL and target from the home config into Compose state, silently
 * ignoring errors.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import org.json.JSONObject

suspend fun loadBanner(bannerUrl: MutableState<String?>, bannerTarget: MutableState<String?>) {
    runCatching {
        val body = Graph.api.get("/api/v1/app-home-config.php")
        // Without a profile_banner object, both states keep their prior values.
        val b = JSONObject(body).optJSONObject("profile_banner") ?: return@runCatching
        bannerUrl.value = b.str("icon_url")
        bannerTarget.value = b.str("target")
    }
}
