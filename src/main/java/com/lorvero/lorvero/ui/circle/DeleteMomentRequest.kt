/*
 * Sends a delete request for one moment and puts the saved list back into momentsState if the
 * request throws or the server reply has no true success flag.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DeleteMomentRequest(
    private val momentId: Int,
    private val backup: List<Moment>,
    private val momentsState: MutableState<List<Moment>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Without a token it returns before any request, so momentsState is left as it is and
        // backup is not restored.
        val token = Graph.auth.validAccessToken() ?: return
        runCatching {
            val payload = JSONObject().put("id", momentId).toString()
            val resp = Graph.api.deleteJson("/api/v1/moments.php", payload, token)
            val j = JSONObject(resp)
            if (!j.optBoolean("success")) throw IllegalStateException()
        }.onFailure {
            // Restore the list as it was before the optimistic removal
            momentsState.value = backup
        }
    }
}
