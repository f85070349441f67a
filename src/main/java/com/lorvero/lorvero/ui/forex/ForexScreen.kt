/*
 * Builds the exchange-rate page: a top bar, an underline tab row, and a content pane picked by the
 * selected FXTab. The market pane keeps its state in remembered variables and loads data from
 * ForexService in four LaunchedEffects. Each effect is keyed on the values it reads, so editing a
 * value restarts only the matching requests. ConverterCard and CurrencyPicker hold no data of
 * their own beyond the dropdown's open flag; they report edits through callbacks that write the
 * market state. QuoteRow draws one quote, and ForexScreenSingletons holds ready-made composable
 * lambdas for spacers, icons, a progress box and a label.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

/**
 * 外汇总页：标题"汇率" + 下划线 tab，由 [FXTab] 驱动。
 */
@Composable
fun ForexScreen(
    onBack: () -> Unit,
    onOpenUser: (Int) -> Unit,
) {
    // Held with remember, which keeps the value only for this composition; it is not written to
    // saved instance state.
    var tab by remember { mutableStateOf(FXTab.MARKET) }
    Column(
        Modifier
            .fillMaxSize()
            .background(FXColor.page)
            .statusBarsPadding(),
    ) {
        // 顶栏：高 48dp，返回按钮居左，标题用 Text 居中
        Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.TopStart) {
            androidx.compose.material3.IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                androidx.compose.material3.Icon(
                    androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = androidx.compose.ui.graphics.Color.Black,
                )
            }
            // Centered on the whole 48dp box, independent of the button's width, so the title
            // stays at the true middle of the bar.
            Text("汇率", Modifier.align(Alignment.Center), fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        // Tabs come from every FXTab entry in declaration order, each paired with its title; a
        // selection writes tab, and the when block below then swaps the pane.
        FXUnderlineTabs(
            tabs = FXTab.entries.map { it.title to it },
            selected = tab,
            onSelect = { tab = it },
        )
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Only the selected branch stays in composition, so leaving MARKET discards its
            // remembered state and cancels its effects; coming back starts from the defaults and
            // reloads everything.
            when (tab) {
                FXTab.MARKET -> ForexMarketTab()
                FXTab.TREND -> ForexTrendScreen()
                FXTab.TALK -> ForexTalkScreen(onOpenUser = onOpenUser)
                FXTab.MINE -> ForexAlertsScreen()
            }
        }
    }
}

/** 市场 tab：汇率卡 + 报价列表 + 页内换算器。 */
@Composable
private fun ForexMarketTab() {
    var currencies by remember { mutableStateOf<List<FXCurrency>>(emptyList()) }
    // Takes the values "mid" or "boc" from the pill picker and is a key of three effects, so
    // changing it refetches the list, the hero quote and the conversion.
    var source by remember { mutableStateOf("mid") }
    var listBase by remember { mutableStateOf("USD") }
    var quotes by remember { mutableStateOf<List<FXQuote>>(emptyList()) }
    var heroQuote by remember { mutableStateOf<FXQuote?>(null) }
    // Starts true so the first frame shows the indicator before the list effect has run.
    var loading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // The converter pair and amount are separate from listBase, so the list's base currency and
    // the converter can differ.
    var fromCode by remember { mutableStateOf("USD") }
    var toCode by remember { mutableStateOf("BRL") }
    var amountText by remember { mutableStateOf("1") }
    var convertedText by remember { mutableStateOf("") }

    // 报价列表（切 source / base 重拉）
    LaunchedEffect(source, listBase) {
        // Quotes are cleared first so rows for the old base or source never show under the new
        // selection while the request runs.
        loading = true
        errorText = null
        quotes = emptyList()
        runCatching { ForexService.quotes(base = listBase, source = source) }
            .onSuccess { quotes = it }
            .onFailure { if (it is CancellationException) throw it; errorText = it.message ?: "加载失败" }
        // Reached after both success and ordinary failure; errorText is set only on failure.
        loading = false
    }
    // 汇率卡单条报价（切货币对 / source 重拉）
    LaunchedEffect(fromCode, toCode, source) {
        // Failures are ignored, so heroQuote keeps the previous pair's quote until a request
        // succeeds.
        runCatching { ForexService.quote(from = fromCode, to = toCode, source = source) }
            .onSuccess { heroQuote = it }
    }
    // 换算（金额 / 货币对 / source 变动即时重算）
    LaunchedEffect(fromCode, toCode, source, amountText) {
        // Text that does not parse as a double, such as "" or "1.2", returns before clearing, so
        // the previous result stays on screen; "12.5" gives 12.5 and goes on.
        val amt = amountText.toDoubleOrNull() ?: return@LaunchedEffect
        // Cleared before the request so ConverterCard shows "…" while waiting; a null result in
        // the response also leaves it empty.
        convertedText = ""
        runCatching { ForexService.convert(from = fromCode, to = toCode, amount = amt, source = source) }
            .onSuccess { resp -> convertedText = resp.result?.let { FXFormat.amount(it.toDouble()) } ?: "" }
    }
    // 货币列表（picker 用，拉一次）
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the market pane enters composition; until it
        // succeeds the pickers use their single-entry fallback.
        runCatching { ForexService.currencies() }.onSuccess { currencies = it }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
    ) {
        item { Spacer(Modifier.height(12.dp)) }
        item {
            // 汇率卡：rate / reverse
            FXHeroCard(
                quote = heroQuote,
                reverse = heroQuote?.rate?.takeIf { it > 0 }?.let { 1.0 / it },
            )
        }
        item { Spacer(Modifier.height(14.dp)) }
        item {
            // 市场中间价 / 中行牌价
            FXPillPicker(
                options = listOf("市场中间价" to "mid", "中行牌价" to "boc"),
                selected = source,
                onSelect = { source = it },
            )
        }
        item { Spacer(Modifier.height(14.dp)) }
        item {
            // 页内换算器
            ConverterCard(
                currencies = currencies,
                fromCode = fromCode,
                toCode = toCode,
                amountText = amountText,
                convertedText = convertedText,
                onFromChange = { fromCode = it },
                onToChange = { toCode = it },
                onAmountChange = { amountText = it },
                onSwap = {
                    val t = fromCode; fromCode = toCode; toCode = t
                },
            )
        }
        item { Spacer(Modifier.height(14.dp)) }
        item {
            // 汇率列表标题 + 基准货币 picker
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("汇率列表", color = Color(0xFF1A1A1A), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Writes only listBase, which keys only the list effect; the hero card and
                // converter are unaffected.
                CurrencyPicker(
                    currencies = currencies,
                    selected = listBase,
                    onSelect = { listBase = it },
                )
            }
        }
        item { Spacer(Modifier.height(8.dp)) }

        // Loading wins over everything else. The error text shows only when the list is empty,
        // which always holds after a failed load because quotes is cleared before each request. An
        // empty list with no error renders no rows at all.
        if (loading) {
            item {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Spacer(Modifier.height(60.dp)); FXLoadingIndicator()
                }
            }
        } else if (errorText != null && quotes.isEmpty()) {
            item {
                Text(
                    errorText ?: "",
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(vertical = 30.dp),
                )
            }
        } else {
            // Items carry no key, so rows are matched by position when the list changes.
            items(quotes) { q -> QuoteRow(q) }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/** 页内换算器。 */
@Composable
private fun ConverterCard(
    currencies: List<FXCurrency>,
    fromCode: String,
    toCode: String,
    amountText: String,
    convertedText: String,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onSwap: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The raw text goes straight back through onAmountChange; parsing and validation
            // happen in the conversion effect, not here.
            OutlinedTextField(
                value = amountText,
                onValueChange = onAmountChange,
                modifier = Modifier.weight(1f),
                label = { Text("金额") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            CurrencyPicker(currencies, fromCode, onFromChange)
            IconButton(onClick = onSwap) {
                Icon(
                    Icons.Filled.SwapHoriz,
                    contentDescription = "交换",
                    tint = FXColor.brand,
                    modifier = Modifier.size(20.dp),
                )
            }
            CurrencyPicker(currencies, toCode, onToChange)
        }
        Spacer(Modifier.height(10.dp))
        // Shows "…" only while convertedText is empty. An unparsable amount keeps the last result,
        // because the effect returns before clearing.
        Text(
            if (convertedText.isNotEmpty()) "≈ $convertedText $toCode" else "…",
            color = FXColor.brand,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** 货币 picker（下拉）。 */
@Composable
private fun CurrencyPicker(
    currencies: List<FXCurrency>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Each picker instance owns its own flag, so the converter's two pickers and the list picker
    // open independently.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .clickable { expanded = true }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(selected, color = Color(0xFF1A1A1A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Filled.ArrowDropDown, null, tint = Color(0xFF999999), modifier = Modifier.size(18.dp))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // With no currencies loaded, the menu still offers a single USD entry, so it is never
            // empty and a selection can only emit "USD".
            val list = currencies.ifEmpty { listOf(FXCurrency("USD", "美元", "Dólar", "$", "🇺🇸", true)) }
            for (c in list) {
                DropdownMenuItem(
                    text = { Text("${c.flag} ${c.code} ${c.nameZh}") },
                    onClick = { onSelect(c.code); expanded = false },
                )
            }
        }
    }
}

/** 报价行。 */
@Composable
fun QuoteRow(q: FXQuote) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Nullable flag and name fall back to empty text, keeping the row layout stable.
        Text(q.flag ?: "", fontSize = 20.sp)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(q.to, color = Color(0xFF1A1A1A), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(q.nameZh ?: "", color = Color(0xFF999999), fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(FXFormat.rate(q.rate), color = Color(0xFF1A1A1A), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The same TrendingUp icon is used for every quote; only its tint, from
                // FXColor.trend(q.isUp), shows the direction, matching the percent text beside it.
                Icon(
                    Icons.AutoMirrored.Filled.TrendingUp,
                    null,
                    tint = FXColor.trend(q.isUp),
                    modifier = Modifier.size(11.dp),
                )
                Spacer(Modifier.width(2.dp))
                Text(q.pctText, color = FXColor.trend(q.isUp), fontSize = 12.sp)
            }
        }
    }
}

/** Shared composable lambdas of ForexScreen.kt. */
internal object ForexScreenSingletons {

	/**
	 * Each value is a fixed composable lambda built once with the object; the LazyItemScope ones
	 * can be passed directly as lazy-list item content, here spacers of different heights.
	 */
	internal val `lambda$_145718415`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(16.dp))
	}

	internal val `lambda$_1476786891`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(10.dp))
	}

	internal val `lambda$_1544672017`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(12.dp))
	}

	internal val `lambda$_194771660`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(40.dp))
	}

	internal val `lambda$1253235187`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(8.dp))
	}

	internal val `lambda$1351341677`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(12.dp))
	}

	/**
	 * Back-arrow icon content with a 22dp size and black tint, shaped as an IconButton body.
	 */
	internal val `lambda$759132724`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "返回",
			modifier = Modifier.size(22.dp),
			tint = Color.Black
		)
	}

	internal val `lambda$1512064738`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.SwapHoriz,
			contentDescription = "互换",
			tint = FXColor.brand
		)
	}

	/**
	 * Full-width box with 40dp vertical padding that centers a brand-coloured spinner, for use as
	 * a loading list item.
	 */
	internal val `lambda$2121108269`: @Composable LazyItemScope.() -> Unit = {
		Box(
			modifier = Modifier
				.fillMaxWidth()
				.padding(
					vertical = 40.dp
				),
			contentAlignment = Alignment.Center
		) {
			CircularProgressIndicator(
				color = FXColor.brand
			)
		}
	}

	/**
	 * Small 12dp text with the amount label, shaped as a text-field label slot.
	 */
	internal val `lambda$496901990`: @Composable () -> Unit = {
		Text(
			text = "金额",
			fontSize = 12.sp
		)
	}
}
