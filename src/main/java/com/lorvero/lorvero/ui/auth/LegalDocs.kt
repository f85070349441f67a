/*
 * Shows the service agreement or the privacy policy as a full-screen dialog whose text is built
 * from fixed lists of sections. The caller passes a document key, and the dialog picks one of two
 * section lists and a matching title. Each section has an optional heading, paragraphs and bullet
 * points, and they are drawn in that order. The dialog keeps no state of its own, so the caller
 * must stop showing it when onDismiss is called.
 */
package com.lorvero.lorvero.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvero.lorvero.ui.theme.lorveroRed

/**
 * One block of a legal document. The heading is the first positional argument, so
 * DocSection("一、…", …) sets only the heading. A null heading or empty list draws nothing for that
 * part, so a section can be just an intro paragraph or just a bullet list.
 */
private data class DocSection(val heading: String? = null, val body: List<String> = emptyList(), val bullets: List<String> = emptyList())

/** 服务协议与隐私政策：全屏正文。 */
@Composable
fun LegalDocDialog(doc: String, onDismiss: () -> Unit) {
    /**
     * Only the exact key "privacy" selects the privacy policy. Any other string, including a
     * misspelled key, falls back to the terms of service.
     */
    val isPrivacy = doc == "privacy"
    val title = if (isPrivacy) "侨聚通隐私政策" else "侨聚通服务协议"
    val sections = if (isPrivacy) privacySections else termsSections

    /**
     * Turning off usePlatformDefaultWidth lets fillMaxSize below cover the whole screen instead of
     * the platform's narrower dialog width. Both the back button and the system back or
     * outside-tap route go to onDismiss.
     */
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // statusBarsPadding keeps the top bar below the status bar, because a full-screen dialog
        // window would otherwise draw under it.
        Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
            // 顶栏：返回 + 标题
            Row(modifier = Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.Black) }
                // The 48dp end padding matches the width of the IconButton on the left. This
                // centres the title on the screen rather than in the space left over after the
                // button.
                Text(
                    text = title, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f).padding(end = 48.dp),
                )
            }
            HorizontalDivider(color = Color(0xFFEEEEEE))

            // The list has one header item, then one item per section, then a bottom spacer. For
            // ten sections that gives twelve lazy items.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
                item {
                    Spacer(Modifier.height(14.dp))
                    Text(title, fontWeight = FontWeight.Bold, fontSize = 22.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("更新日期：2026-07-10", fontSize = 12.5.sp, color = Color.Gray)
                }
                // Sections are looked up by index, so the list passed in must not change while it
                // is shown. Each item adds 18dp of space above its section.
                items(sections.size) { i ->
                    val sec = sections[i]
                    Column(modifier = Modifier.padding(top = 18.dp)) {
                        // The heading and the 8dp gap under it are both skipped when the heading
                        // is null. The first section of each list relies on this for its untitled
                        // intro.
                        if (sec.heading != null) {
                            Text(sec.heading, fontWeight = FontWeight.SemiBold, fontSize = 16.5.sp)
                            Spacer(Modifier.height(8.dp))
                        }
                        // Each body string is its own paragraph with an 8dp gap after it. A "\n"
                        // inside one string breaks lines within the same Text, as in the privacy
                        // contact section.
                        sec.body.forEach { line ->
                            Text(line, fontSize = 14.5.sp, lineHeight = 22.sp, color = Color.Black.copy(alpha = 0.85f))
                            Spacer(Modifier.height(8.dp))
                        }
                        sec.bullets.forEach { b ->
                            Row(modifier = Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
                                // The 7dp top offset roughly lines up the 5dp dot with the first
                                // line of text. A 20sp line height puts the text centre near 10dp,
                                // and 7 + 2.5 = 9.5dp, at the default font scale.
                                Box(modifier = Modifier.padding(top = 7.dp).size(5.dp).background(lorveroRed, CircleShape))
                                Spacer(Modifier.size(8.dp))
                                Text(b, fontSize = 14.sp, lineHeight = 20.sp, color = Color.Black.copy(alpha = 0.8f))
                            }
                        }
                    }
                }
                // The 40dp spacer leaves room below the last section so it does not end right at
                // the screen edge.
                item { Spacer(Modifier.height(40.dp)) }
            }
        }
    }
}

/**
 * These are the terms-of-service sections, shown when the key is anything other than "privacy".
 * The first entry has no heading and is drawn as the opening paragraph.
 */
private val termsSections = listOf(
    DocSection(body = listOf("欢迎使用侨聚通（LORVERO，下称「本平台」）。本协议是您与本平台之间关于使用本平台各项服务的法律约定。请在注册和使用前仔细阅读全部条款；您注册账号或使用本平台任一功能，即视为您已阅读并同意本协议全部内容。")),
    DocSection("一、服务说明", body = listOf("本平台是面向巴西华人社区的信息发布与社交服务平台，为用户提供求职招聘、房产租售、二手交易、生活服务、批发采购等信息的发布与浏览，以及动态分享、即时通讯等功能。"), bullets = listOf("本平台仅提供信息展示与撮合渠道，不是任何交易的当事人，不对用户之间的交易提供担保","信息的真实性、合法性由发布者本人负责")),
    DocSection("二、账号注册与安全", bullets = listOf("您应提供真实有效的邮箱完成注册，并妥善保管账号密码","账号仅限本人使用，不得出借、转让或出售","发现账号被盗用时请立即通过「账号与安全→登录设备管理」下线可疑设备并修改密码","因您自身保管不善造成的损失由您自行承担")),
    DocSection("三、用户行为规范", body = listOf("您承诺在使用本平台时遵守巴西联邦共和国及您所在地的法律法规，不得发布、传播以下内容："), bullets = listOf("违法违规信息：涉毒、涉枪、走私、洗钱、赌博、色情等","虚假信息：虚构的招聘、房源、商品或服务","侵权内容：侵犯他人肖像、隐私、知识产权的内容","骚扰与仇恨：辱骂、歧视、威胁、人肉搜索等","诈骗行为：以任何形式骗取他人财物或个人信息","垃圾信息：恶意刷屏、重复发布、无关广告")),
    DocSection("四、信息发布规则", bullets = listOf("发布信息应真实、准确、完整，并及时更新或下架失效信息","本平台有权对涉嫌违规的信息进行审核、隐藏或删除，并视情节对账号采取警告、限制功能、封禁等措施","用户可通过举报功能反馈违规内容，我们会及时核实处理")),
    DocSection("五、交易风险提示", body = listOf("通过本平台达成的任何交易（包括但不限于求职、租房、买卖、服务）均为用户之间的自主行为。请务必注意："), bullets = listOf("线下交易请选择安全的公共场所，贵重物品当面验货","切勿在见到真实房源/商品/雇主前支付定金或转账","对「高薪兼职」「低价急售」等异常信息保持警惕","个人主页展示的 IP 属地可作为参考，但不能作为身份保证")),
    DocSection("六、知识产权", bullets = listOf("本平台的界面设计、程序代码、商标标识等归本平台所有","您发布的内容归您所有，但您授予本平台在服务范围内展示、存储、传播该内容的权利")),
    DocSection("七、个人信息保护", body = listOf("我们高度重视您的个人信息保护，具体的收集、使用、存储规则请阅读《隐私政策》。")),
    DocSection("八、免责声明", bullets = listOf("对用户发布信息的真实性、交易结果，本平台不承担担保责任","因不可抗力、网络故障、系统维护造成的服务中断，本平台不承担由此产生的损失","本平台内的第三方链接与服务由第三方负责")),
    DocSection("九、协议变更与服务终止", bullets = listOf("本平台可根据业务发展修订本协议，重大变更将在 App 内公告；继续使用即视为接受修订后的协议","您可随时通过「账号与安全→删除账户」终止使用并注销账号","对严重违规账号，本平台有权永久封禁并保留追究法律责任的权利")),
    DocSection("十、法律适用与联系方式", body = listOf("本协议适用巴西联邦共和国法律。如您对本协议有任何疑问，请联系：contact@mail.example。")),
)

/**
 * These are the privacy-policy sections, shown only for the key "privacy". They follow the same
 * layout as termsSections, with an untitled intro first.
 */
private val privacySections = listOf(
    DocSection(body = listOf("侨聚通（LORVERO）深知个人信息对您的重要性。本政策说明我们如何收集、使用、存储和保护您的个人信息，以及您享有的权利。请在使用本平台前仔细阅读。")),
    DocSection("一、我们收集的信息", bullets = listOf("账号信息：邮箱、昵称、密码（加密存储，我们无法查看原文）","资料信息：头像、主页背景、个人简介、性别、出生年份（均为选填）","发布内容：您发布的信息、动态、图片、视频、评论与聊天消息","设备信息：设备型号、系统版本、App 版本（用于登录设备管理与安全）","网络信息：登录 IP 及据此解析的城市级属地（用于主页 IP 属地展示，防范诈骗）","位置信息：仅在您使用地图选点或查看同城内容时，经您授权后获取；拒绝授权不影响其他功能","实名认证信息（可选）：证件照片与自拍视频，仅用于人工核验身份，存储于隔离的私有空间，永不对外展示")),
    DocSection("二、信息的使用", bullets = listOf("提供核心功能：发布信息、社交互动、即时消息、账号登录","安全保障：识别异常登录、防范诈骗与违规行为","功能改进：分析功能使用情况以改进产品体验","通知送达：向您推送消息、互动与系统通知")),
    DocSection("三、信息的共享", body = listOf("我们不出售您的个人信息。仅在以下情形共享必要信息："), bullets = listOf("经您授权公开的内容（如发布的信息、动态、主页资料）对其他用户可见","云服务商：内容存储与分发使用阿里云 OSS/CDN，推送使用 Apple/Google 推送服务","地图服务：地图选点功能使用系统地图服务","法律要求：应司法或行政机关的合法要求提供")),
    DocSection("四、隐私控制", body = listOf("我们为您提供多层隐私控制，均可在 App 内随时调整："), bullets = listOf("动态可见范围：全部可见 / 同城可见 / 仅自己可见","私密账号：开启后新关注需您批准，动态仅粉丝可见","关注和粉丝列表：可设为仅自己可见","黑名单：拉黑后对方无法关注您或向您发起私信")),
    DocSection("五、存储与安全", bullets = listOf("密码使用不可逆加密算法存储；登录凭证存于设备应用私有存储","全站传输启用 HTTPS 加密","信息存储于安全的云端服务器，访问受严格权限控制","账号注销后即停止对外展示您的资料与内容")),
    DocSection("六、您的权利", bullets = listOf("查阅与更正：随时在「编辑资料」中查看、修改个人信息","删除内容：可自行删除已发布的信息、动态与评论","更换邮箱 / 修改密码：在「账号与安全」中随时操作","注销账号：在「账号与安全→删除账户」中永久删除账号","撤回授权：可在系统设置中随时关闭定位、相册、通知等权限")),
    DocSection("七、未成年人保护", body = listOf("本平台面向成年人提供服务。若我们发现在未获监护人同意的情况下收集了未成年人信息，将尽快删除。")), 
    DocSection("八、政策更新", body = listOf("本政策可能适时更新。重大变更将通过 App 内公告等方式通知您。更新后继续使用本平台即视为您接受修订后的政策。")), 
    DocSection("九、联系我们", body = listOf("如对本政策或个人信息保护有任何疑问、意见或投诉，请联系：\n邮箱：contact@mail.example\n我们将在合理期限内答复。")), 
)
