/*
 * Counts launches and accumulated seconds in private preferences and reports when either reaches
 * its threshold, until markShown permanently suppresses the result.
 */
package com.lorvero.lorvero.ui.invite

import android.content.Context

/**
 * 绑定提示的「曝光条件」追踪。
 * 达成任一即可提示：
 *  - 累计秒数 ≥ [SECONDS_NEEDED]（3 分钟）
 *  - 打开次数 ≥ [LAUNCH_NEEDED]（≥3 次）
 * 且仅提示一次（[hasShown] 记忆）。
 * 用轻量 SharedPreferences 持久化。
 */
object InviteBindPrompt {
    const val SECONDS_NEEDED = 180
    const val LAUNCH_NEEDED = 3
    private const val PREFS = "invite_bind_prompt"

    /**
     * Each call opens the same preferences file, so the counters survive restarts.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun launchCount(ctx: Context) = sp(ctx).getInt("launch", 0)
    fun seconds(ctx: Context) = sp(ctx).getInt("seconds", 0)
    fun hasShown(ctx: Context) = sp(ctx).getBoolean("shown", false)

    fun bumpLaunch(ctx: Context) {
        val p = sp(ctx)
        // apply updates the in-memory value at once, so a following read already sees the
        // increment.
        p.edit().putInt("launch", p.getInt("launch", 0) + 1).apply()
    }

    fun addSeconds(ctx: Context, s: Int) {
        // Zero or negative input is ignored, so the stored total never shrinks.
        if (s <= 0) return
        val p = sp(ctx)
        p.edit().putInt("seconds", p.getInt("seconds", 0) + s).apply()
    }

    fun markShown(ctx: Context) = sp(ctx).edit().putBoolean("shown", true).apply()

    /** 是否命中曝光条件（未提示过 + 秒数或开启次数达标）。 */
    fun thresholdReached(ctx: Context): Boolean =
        !hasShown(ctx) &&
            (seconds(ctx) >= SECONDS_NEEDED || launchCount(ctx) >= LAUNCH_NEEDED)
}
