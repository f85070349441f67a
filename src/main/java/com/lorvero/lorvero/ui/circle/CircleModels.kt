/*
 * Holds the data classes for moments, board messages and posts with their replies. It also has a
 * helper that turns a São Paulo timestamp string into a Chinese relative-time label. A BuddyPost
 * uses one shape for all three post kinds: type selects how destination and the date fields are
 * read. A PostDetail pairs one post with its message list, and parentId on a MessageItem tells a
 * reply apart from a top-level message.
 */
package com.lorvero.lorvero.ui.circle

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

// ===================== 本地数据模型 =====================

/** 一条「动态」 */
data class MomentItem(
    val id: String,
    val content: String,
    val imageUrl: String? = null,
    val likeCount: Int = 0,
    var liked: Boolean = false,
    val createdAt: String = "",
    val username: String = "",
    val displayName: String = "",
    val role: String = "user",
)

/** 一条留言（公开板） */
data class MessageItem(
    val id: String,
    val content: String,
    val likeCount: Int = 0,
    var liked: Boolean = false,
    val createdAt: String = "",
    val username: String = "",
    val displayName: String = "",
    val role: String = "user",
    /** 回复对象 id；null = 顶级留言/主贴。有值 = 这条是「回复某条留言」 */
    val parentId: String? = null,
)

/** 一篇「帖子」：三级统一用 BuddyPost，type 区分 trip/share/moment；mine=我的帖子；source=来源榜单(仅展示) */
data class BuddyPost(
    val id: String,
    val destination: String,      // trip=目的地；share=话题；moment=所在地点
    val startDate: String,        // trip=开始日期；share/moment 可空
    val endDate: String,
    val ownerUid: String,
    val displayName: String,
    val localAvatarPath: String? = null,
    val createdAt: String,        // 发布时间
    val type: String = "trip",    // trip | share | moment
    val interest: String? = null, // 晒单：美食/住宿/不错的店（可筛选）
    val lat: Double = 0.0,        // 发布位置纬度（0=无定位）
    val lng: Double = 0.0,        // 发布位置经度
    val mine: Boolean = false,    // 是否我的帖子
    val active: Boolean = true,   // 状态：true=进行中，false=已结束
    val source: String = "",      // 来源榜单 rq_trips/rq_shares/rq_moments（空=老数据，图标按 type 兜底）
)

/** 帖子详情：主贴 + 其下全部留言 */
data class PostDetail(val post: BuddyPost, val messages: List<MessageItem>, val liked: Boolean = false)

/** 把圣保罗时区的 "yyyy-MM-dd HH:mm:ss" 时间转为相对时间；超过一周或解析失败时取前 10 个字符（日期） */
fun momentTimeAgo(createdAt: String): String = try {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * The text is read as São Paulo wall-clock time, so the device's own time zone does not change
     * the elapsed time.
     */
    format.timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    /**
     * Text that cannot be parsed from its start throws ParseException, which the catch below
     * handles. Trailing text after a valid timestamp is ignored.
     */
    val date = format.parse(createdAt)
    if (date == null) {
        createdAt
    } else {
        // Whole seconds elapsed. A timestamp in the future gives a negative value and lands in the
        // first branch.
        val seconds = (System.currentTimeMillis() - date.time) / 1000L
        // Integer division truncates, so 7,199 seconds shows as 1 hour and 86,400 seconds shows as
        // 1 day.
        when {
            seconds < 60L -> "刚刚"
            seconds < 3600L -> "${seconds / 60L}分钟前"
            seconds < 86400L -> "${seconds / 3600L}小时前"
            // At 604,800 seconds, which is seven days, or more, the label becomes the first ten
            // characters, the yyyy-MM-dd part.
            seconds < 604800L -> "${seconds / 86400L}天前"
            else -> createdAt.take(10)
        }
    }
} catch (e: Exception) {
    // Any failure also falls back to the first ten characters, or to the whole string if it is
    // shorter.
    createdAt.take(10)
}
