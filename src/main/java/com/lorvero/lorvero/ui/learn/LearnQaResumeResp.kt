/*
 * Turns a session resume JSON object into its session id and message list.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONArray
import org.json.JSONObject

/** Q&A 会话恢复响应外壳。 */
data class LearnQaResumeResp(
    val sessionId: Int?,
    val messages: List<LearnQaMessage>,
) {
    companion object {
        fun parse(o: JSONObject): LearnQaResumeResp {
            // A missing messages array yields an empty list instead of failing.
            val arr = o.optJSONArray("messages") ?: JSONArray()
            return LearnQaResumeResp(
                sessionId = if (o.isNull("id")) null else o.optInt("id"),
                messages = buildList {
                    for (i in 0 until arr.length()) {
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than the array.
                        val obj = arr.optJSONObject(i) ?: continue
                        add(LearnQaMessage.parse(obj))
                    }
                },
            )
        }
    }
}
