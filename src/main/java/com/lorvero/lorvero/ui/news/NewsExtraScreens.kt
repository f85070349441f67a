/*
 * Provides two news screens built on NewsService. The first is a keyword search that lists
 * matching articles as rows. The second loads one article by id and shows it in the shared detail
 * card. The search screen keeps its query, results and flags in remembered state and hands setters
 * for them to a top-level search function. That function launches the request in the screen's
 * coroutine scope and uses a file-level counter to drop answers that a newer search has overtaken.
 * The single screen stores the loaded article in a NewsViewModel keyed by the id and skips the
 * fetch when that model already holds articles.
 */
package com.lorvero.lorvero.ui.news

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 资讯搜索：搜索框 + 结果列表，点结果进资讯详情。 */
@Composable
fun NewsSearchScreen(onBack: () -> Unit = {}, onOpenArticle: (Int) -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<NewsArticle>>(emptyList()) }
    // Separates "never searched" from "searched and got nothing", so the empty-result message
    // appears only after a search has finished.
    var searched by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        // 搜索栏
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBackIos, contentDescription = "返回",
                modifier = Modifier.size(22.dp).clickable { onBack() })
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(
                value = q, onValueChange = { q = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索资讯") },
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
            )
            // The lambdas write straight into this screen's state; search reads none of it back
            // and sees only the current text of q.
            TextButton(onClick = { search(scope, q, { loading = it }, { results = it }, { searched = true }) }) {
                Text("搜索", color = LorveroRed)
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEDEDED))

        // Branch order matters: loading hides everything else. Before the first search, results is
        // empty and searched is false, so the else branch draws an empty list instead of the
        // no-results text.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = LorveroRed) }
            searched && results.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("没有找到相关资讯", color = Color.Gray, fontSize = 14.sp)
            }
            else -> LazyColumn {
                // Each result row is followed by a divider inset 16dp from the start, and tapping
                // a row passes only the article id outward.
                items(results.size) { i ->
                    val a = results[i]
                    NewsResultRow(a, onClick = { onOpenArticle(a.id) })
                    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Color(0xFFF0F0F0))
                }
            }
        }
    }
}

// Number of the most recent search; an older search that finishes later is ignored.
private var searchSeq = 0

private fun search(scope: CoroutineScope, query: String,
    setLoading: (Boolean) -> Unit, setResults: (List<NewsArticle>) -> Unit, setSearched: () -> Unit) {
    // A blank or whitespace-only query returns before the counter moves, so an earlier search
    // stays current and no spinner appears.
    val key = query.trim(); if (key.isEmpty()) return
    // Each call takes a new number. For example, two taps set searchSeq to 1 and then 2; if
    // request 1 returns after request 2 started, 1 != 2 and its list is discarded. The counter is
    // file-level, so every NewsSearchScreen instance shares it.
    val seq = ++searchSeq
    scope.launch {
        setLoading(true)
        // Any exception, including one from fetching the access token, becomes an empty list, so a
        // failed request shows the no-results text rather than an error.
        val list = runCatching {
            // Sends the trimmed key together with the current access token, and keeps only the
            // list from the response.
            NewsService.feed("recommend", null, key, 1, Graph.auth.validAccessToken()).list
        }.getOrDefault(emptyList())
        // A superseded search returns without touching loading; the newer search turns the spinner
        // off when it applies its own results.
        if (seq != searchSeq) return@launch
        // loading is cleared last, so the when branch switches straight from the spinner to the
        // new results.
        setResults(list); setSearched(); setLoading(false)
    }
}

/** 搜索结果行：标题 + 分类·作者·时间，右侧缩略图。 */
@Composable
fun NewsResultRow(article: NewsArticle, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(article.title, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(5.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The category label and its spacer are drawn only when the article has a
                // category.
                article.category?.let {
                    Text(it.nameZh, color = LorveroRed, fontSize = 11.sp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(article.publisher.nickname, color = Color.Gray, fontSize = 11.5.sp)
                Spacer(Modifier.width(8.dp))
                // A null timeAgo renders as empty text, so the row layout stays the same.
                Text(article.timeAgo ?: "", color = Color.LightGray, fontSize = 11.5.sp)
            }
        }
        // Only the first image's thumbnail is shown. With no images there is no spacer either, and
        // the text column takes the full width.
        article.images.firstOrNull()?.let {
            Spacer(Modifier.width(10.dp))
            AsyncImage(
                model = it.thumb, contentDescription = null,
                modifier = Modifier.size(width = 88.dp, height = 62.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEEEEEE)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** 资讯单 feed：按 id 拉这一篇资讯，复用详情卡片。 */
@Composable
fun NewsSingleScreen(articleId: Int, onBack: () -> Unit = {},
                     onNeedLogin: () -> Unit = {}, onOpenUser: (Int) -> Unit = {}) {
    // Keying the view model by the article id gives each article its own instance instead of
    // sharing one across ids.
    val model: NewsViewModel = viewModel(key = "news_single_$articleId")
    val articles by model.articles.collectAsState()
    var failed by remember { mutableStateOf(false) }

    LaunchedEffect(articleId) {
        // If this keyed model already holds articles, for example after returning to the screen,
        // the fetch and the view tracking are both skipped.
        if (articles.isNotEmpty()) return@LaunchedEffect
        // Any exception or a null result leads to the failure message.
        val a = runCatching { NewsService.article(articleId, Graph.auth.validAccessToken()) }.getOrNull()
        if (a == null) failed = true else {
            // The view is tracked only after the article has loaded and been stored in the model.
            model.setSingle(a)
            NewsService.track(articleId, "view", Graph.auth.validAccessToken())
        }
    }

    // Content is drawn first and the back button last, so the button overlays the card at the
    // top-start corner.
    Box(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding(), contentAlignment = Alignment.TopStart) {
        // Only the first article in the model is displayed, and having one takes priority over the
        // failed flag.
        val current = articles.firstOrNull()
        when {
            current != null -> NewsArticleCard(current, model, onNeedLogin, onOpenUser)
            failed -> Text("该资讯不存在或已下线", Modifier.align(Alignment.Center), color = Color.Gray, fontSize = 14.sp)
            else -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = LorveroRed)
        }
        // 顶部返回
        Box(
            modifier = Modifier.padding(start = 12.dp, top = 6.dp).size(34.dp)
                .background(Color.White.copy(alpha = 0.85f), CircleShape).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBackIos, contentDescription = "返回", modifier = Modifier.size(16.dp))
        }
    }
}
