package com.lorvero.lorvero.ui.news

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvero.lorvero.ui.theme.lorveroRed

/**
 * Each lambda is created once, when the object is first used, so passing one as slot content never
 * builds a new lambda on recomposition.
 */
object ComposableSingletonsNewsTipScreens {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons; the cancel, save and
     * agree labels below follow the same rule.
     */
    internal val tipButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "我要爆料", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    internal val agreementTitle: @Composable () -> Unit = {
        Text(text = "创作者协议", fontWeight = FontWeight.Bold)
    }

    /**
     * The fixed 380.dp height gives verticalScroll a bounded viewport, so the long agreement
     * scrolls inside the dialog instead of stretching it.
     */
    internal val agreementBody: @Composable () -> Unit = {

        Column(modifier = Modifier.height(380.dp).verticalScroll(rememberScrollState())) {
            Text(text = "一、内容要求\n1. 投稿内容须真实、原创或获得授权，不得捏造、夸大事实，不得侵犯他人隐私、肖像、名誉及知识产权。\n2. 涉及他人（如事故、纠纷、寻人）的照片和信息，请确保拍摄和提供不违反当地法律。\n3. 严禁投稿违法、暴力、色情、歧视及政治敏感内容。\n\n二、采纳与奖励\n1. 投稿是否采纳、奖励金额（R$ 5-50）由平台编辑审核判定，采纳后同步发放等额侨分。\n2. 现金奖励通过您填写的 PIX 账户发放，请确保收款信息准确；因信息错误导致的损失由投稿人自行承担。\n3. 同一事件多人投稿时，平台优先采纳最早、信息最完整的一条。\n\n三、授权与发布\n1. 投稿一经采纳，即视为您授权星桥汇在平台内编辑、发布、传播该内容（署名为您本人）。\n2. 平台可基于编辑规范对标题和正文做必要修改。\n\n四、其他\n1. 若发现造假、抄袭或恶意投稿，平台有权取消奖励、收回侨分并限制投稿功能。\n2. 奖励可能产生的税费由投稿人自行承担。\n3. 本协议解释权归星桥汇平台所有。", fontSize = 13.sp, lineHeight = 20.sp)
        }
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = Color.Gray)
    }

    internal val pixKeyLabel: @Composable () -> Unit = {
        Text(text = "PIX 密钥（Chave PIX）")
    }

    /**
     * The label only asks that the name match the PIX account; nothing here checks it.
     */
    internal val payeeNameLabel: @Composable () -> Unit = {
        Text(text = "收款人姓名（与PIX账户一致）")
    }

    internal val saveAndContinueLabel: @Composable RowScope.() -> Unit = {
        Text(text = "保存并继续", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    internal val titlePlaceholder: @Composable () -> Unit = {
        Text(text = "一句话说清楚发生了什么（标题）")
    }

    internal val contentPlaceholder: @Composable () -> Unit = {
        Text(text = "时间、地点、经过说清楚，信息越完整越容易被采纳…")
    }

    internal val agreeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "已阅读并同意", color = lorveroRed, fontWeight = FontWeight.Bold)
    }

}
