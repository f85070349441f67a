package com.lorvero.lorvero.core

import org.json.JSONObject

/** 安全取字符串：字段为空/null/缺失一律返回 null（org.json 的 optString 会把 null 转成 "null"）。 */
fun JSONObject.str(key: String): String? =
    if (isNull(key)) null else optString(key, "").ifEmpty { null }?.takeIf { it != "null" }

/** 函数形式的 [JSONObject.str]，结果相同。 */
@JvmName("strOf")
fun str(o: JSONObject, key: String): String? = o.str(key)
