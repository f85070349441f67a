/*
 * Pairs a scene tag with its display name, read from the JSON keys tag and name.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONObject

/** Тег сцены и её название. */
data class LearnSceneTag(val tag: String, val name: String) {
    companion object {
        fun parse(o: JSONObject) = LearnSceneTag(o.optString("tag"), o.optString("name"))
    }
}
