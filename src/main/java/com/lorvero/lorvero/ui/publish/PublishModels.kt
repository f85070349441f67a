/*
 * Null-tolerant JSONArray readers; a null array yields an empty list.
 */
package com.lorvero.lorvero.ui.publish

import org.json.JSONArray
import org.json.JSONObject

/**
 * optJSONObject gives null for non-object elements, so mapNotNull drops them.
 */
fun JSONArray?.objects(): List<JSONObject> =
    (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }

/**
 * Keeps every index, converting each element through optString.
 */
fun JSONArray?.strings(): List<String> =
    (0 until (this?.length() ?: 0)).map { this!!.optString(it) }
