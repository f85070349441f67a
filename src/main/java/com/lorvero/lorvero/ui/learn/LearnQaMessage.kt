/*
 * Holds one Q&A message parsed from a JSON object; audioUrl is its only mutable field.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.core.str

import org.json.JSONObject

/**
 * Q&A 消息项。
 * `audio_url` 为 snake_case 字段名。
 */
data class LearnQaMessage(
    val id: Int,
    val role: String,
    val content: String,
    var audioUrl: String? = null,
) {
    /**
     * True only when role is exactly "assistant"; any other value, including an empty role, is not
     * a teacher.
     */
    val isTeacher: Boolean get() = role == "assistant"

    companion object {
        /**
         * optInt and optString give 0 and an empty string for missing keys, so parsing does not
         * throw on absent fields.
         */
        fun parse(o: JSONObject): LearnQaMessage = LearnQaMessage(
            id = o.optInt("id"),
            role = o.optString("role"),
            content = o.optString("content"),
            audioUrl = o.str("audio_url"),
        )
    }
}
