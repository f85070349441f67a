/*
 * Keeps a launch counter and one shown flag per NotifyPromptStage in a private SharedPreferences
 * file, so prompt decisions survive app restarts.
 */
package com.lorvero.lorvero.ui.common

import android.content.Context
import android.content.SharedPreferences

/**
 * 通知授权请求触发的轻量记录：
 *   - launch_count：累计启动次数
 *   - stage_*：每个 [NotifyPromptStage] 是否已弹过
 */
object NotifyPromptStore {
    private const val PREF = "notify_prompt"
    private const val KEY_LAUNCH = "launch_count"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun launchCount(context: Context): Int = sp(context).getInt(KEY_LAUNCH, 0)

    fun bumpLaunchCount(context: Context) {
        val s = sp(context)
        // A missing counter reads as 0, so the first bump stores 1.
        s.edit().putInt(KEY_LAUNCH, s.getInt(KEY_LAUNCH, 0) + 1).apply()
    }

    fun hasUsed(context: Context, stage: NotifyPromptStage): Boolean =
        sp(context).getBoolean(stage.key, false)

    fun markUsed(context: Context, stage: NotifyPromptStage) {
        sp(context).edit().putBoolean(stage.key, true).apply()
    }

    /**
     * A stage keeps prompting until markUsed stores true under its key; an absent key reads as
     * false.
     */
    fun shouldPrompt(context: Context, stage: NotifyPromptStage): Boolean = !hasUsed(context, stage)
}
