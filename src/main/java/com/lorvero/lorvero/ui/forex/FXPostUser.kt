/*
 * Describes a post author parsed from JSON, where a missing id gives 0 and a missing nickname
 * gives an empty string.
 */
package com.lorvero.lorvero.ui.forex

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class FXPostUser(val id: Int, val nickname: String, val avatarUrl: String?, val ip: String?) {
    companion object {
        fun parse(o: JSONObject): FXPostUser = FXPostUser(
            o.optInt("id"), o.optString("nickname"),
            o.str("avatar_url"), o.str("ip"),
        )
    }
}
