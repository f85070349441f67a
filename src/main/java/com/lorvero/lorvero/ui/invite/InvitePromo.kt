/*
 * Decides whether the invite promo dialog may appear, using timestamps and an opt-out flag in a
 * private preferences file; shouldShow reads the last_shown and acted values that markShown and
 * markActed write.
 */
package com.lorvero.lorvero.ui.invite

import android.content.Context

/**
 * 邀请推广弹窗的前端节流。
 * 本地 SharedPreferences：首次记录满 2 天后首次弹 → 之后每 30 天再弹 → 标记已操作后永久不弹。
 */
object InvitePromo {
    private const val PREFS = "invite_promo"
    private const val DAY = 24L * 60 * 60 * 1000

    fun shouldShow(ctx: Context, loggedIn: Boolean): Boolean {
        if (!loggedIn) return false
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getBoolean("acted", false)) return false
        val now = System.currentTimeMillis()
        val first = p.getLong("first_seen", 0L)
        // The first logged-in call only stamps first_seen and returns false, so the 2-day wait
        // counts from that call.
        if (first == 0L) { p.edit().putLong("first_seen", now).apply(); return false }
        if (now - first < 2 * DAY) return false
        val last = p.getLong("last_shown", 0L)
        // A zero last_shown means never shown; e.g. a first showing on day 3 makes it eligible
        // again from day 33.
        return last == 0L || now - last >= 30 * DAY
    }

    fun markShown(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("last_shown", System.currentTimeMillis()).apply()
    }

    fun markActed(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("acted", true).apply()
    }
}
