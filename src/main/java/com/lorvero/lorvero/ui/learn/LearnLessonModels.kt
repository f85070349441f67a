/*
 * Turns a lesson's items into an ordered list of practice steps. buildLearnSteps gives each item a
 * Speak step, then after certain positions adds a review question aimed at an item from the review
 * pool or from earlier in the lesson. For fill questions, makeFillStep picks a builder by course
 * kind, and a null result sends the caller to PickSound instead. buildQuizOptions makes the answer
 * choices. Within one call, usedReview and fillTurn carry state from one item to the next.
 */
package com.lorvero.lorvero.ui.learn

/** 截离词尾标点，返回（词，标点）。 */
internal fun learnSplitPunct(w: String): Pair<String, String> {
    // Strips trailing punctuation one character at a time and prepends each one, so the order is
    // kept: "sim?!" gives ("sim", "?!"). A string of only punctuation gives an empty word.
    var rest = w
    var p = ""
    while (rest.isNotEmpty() && rest.last() in ".,!?;:…") {
        p = rest.last() + p
        rest = rest.dropLast(1)
    }
    return rest to p
}

/**
 * Short Portuguese function words, used as distractors when a blanked answer is itself one of
 * them.
 */
private val fillFunctionWords = setOf(
    "de", "da", "do", "das", "dos", "em", "no", "na", "nos", "nas", "o", "a", "os", "as",
    "um", "uma", "com", "por", "para", "pelo", "pela", "ao", "à", "é", "que", "se",
    "me", "te", "meu", "minha", "seu", "sua"
)

/**
 * 词汇课的 Fill 填空：挖去中间一段字母（约 45%），缺失字母加干扰字母打散为选项。
 * 要求无空格且有音频；否则或少于 4 个字母时返回 null，由调用方改走 PickSound。
 */
private fun makeFillLetters(item: LearnItem): LearnStep? {
    val word = item.promptPt.takeIf { ' ' !in it } ?: return null
    if (item.audioUrl.isNullOrEmpty()) return null
    val ch = word.map { it.toString() }
    if (ch.size < 4) return null
    // For 5 letters, round(2.25) is 2 and the range is 2..4, so k is 2 and start is drawn from
    // 1..3. The first letter is never blanked, but the blank may run to the end.
    val k = Math.round(ch.size * 0.45).toInt().coerceIn(2, ch.size - 1)
    val start = (1..(ch.size - k)).random() // k < ch.size，区间不为空
    val end = start + k
    val missing = ch.subList(start, end).toList()
    val before = ch.subList(0, start).joinToString("")
    val after = ch.subList(end, ch.size).joinToString("")
    val swap = mapOf(
        "a" to "á", "á" to "a", "e" to "é", "é" to "e", "o" to "ó", "ó" to "o",
        "i" to "í", "í" to "i", "u" to "ú", "ú" to "u", "c" to "ç", "ç" to "c",
        "ã" to "a", "õ" to "o", "â" to "a", "ê" to "e"
    )
    // Accented or unaccented twins of the missing letters become distractors (at most 2), skipping
    // any that are already missing. Letters from the pool then bring the distractors up to 3.
    val distractors = missing.mapNotNull { swap[it.lowercase()] }.distinct().filterNot { it in missing }.take(2).toMutableList()
    val pool = listOf("a", "e", "i", "o", "u", "s", "r", "m", "n", "l", "t")
        .filter { it !in missing && it !in distractors }
    distractors += pool.shuffled().take((3 - distractors.size).coerceAtLeast(0))
    return LearnStep.FillLetters(item, before, missing, after, (missing + distractors).shuffled())
}

/**
 * 场景课的 Fill 填空：有音频时按句长挖去 1～3 个词；
 * 答案含功能词时先取最多 2 个功能词作干扰，其余取本课其他句中的词。
 * 无音频、词太少或干扰词不足 2 个时返回 null。
 */
private fun makeFillWord(item: LearnItem, all: List<LearnItem>): LearnStep? {
    if (item.audioUrl.isNullOrEmpty()) return null
    val words = item.promptPt.split(" ").filter { it.isNotEmpty() }
    if (words.size < 3) return null
    // Tokens made only of punctuation can't be blanks.
    val candidates = words.indices.filter { learnSplitPunct(words[it]).first.isNotEmpty() }
    if (candidates.isEmpty()) return null
    // The number of blanks is 3 for 7 or more words, 2 for 5–6 words and 1 for 3–4 words, capped
    // by the candidate count. Blanks are sorted so that correct follows sentence order.
    val k = minOf(if (words.size >= 7) 3 else if (words.size >= 5) 2 else 1, candidates.size)
    val blanks = candidates.shuffled().take(k).sorted()
    val correct = blanks.map { learnSplitPunct(words[it]).first }
    val used = correct.map { it.lowercase() }.toMutableSet()
    val distractors = mutableListOf<String>()
    // Rejects words that match an answer or an earlier distractor, ignoring case, and holds the
    // distractor count at 3.
    fun addDistractor(w: String): Boolean {
        val lw = w.lowercase()
        if (lw in used || distractors.size >= 3) return false
        used += lw
        distractors += w
        return true
    }
    // 答案含功能词时先加功能词干扰，最多 2 个
    if (correct.any { it.lowercase() in fillFunctionWords }) {
        fillFunctionWords.shuffled().forEach { if (distractors.size < 2) addDistractor(it) }
    }
    // 其余从本课其他句的词里取
    all.shuffled().forEach { other ->
        if (distractors.size >= 3 || other.id == item.id) return@forEach
        for (raw in other.promptPt.split(" ")) {
            val w = learnSplitPunct(raw).first
            // Skips words of one letter. The break ends the scan of this sentence once 3
            // distractors exist.
            if (w.length >= 2 && addDistractor(w) && distractors.size >= 3) break
        }
    }
    if (distractors.size < 2) return null // 干扰词不足则不出
    return LearnStep.FillWord(item, words, blanks, (correct + distractors).shuffled())
}

/** 按课型出填空：scene 出整词填空，numbers/words 出字母填空；其它返回 null。 */
private fun makeFillStep(item: LearnItem, all: List<LearnItem>, courseKind: String): LearnStep? = when (courseKind) {
    "scene" -> makeFillWord(item, all)
    "numbers", "words" -> makeFillLetters(item)
    else -> null
}

/**
 * 生成课程步骤：每个待学词先出一个 Speak；每 3 个词中第 2、3 个位置后插入复习题
 * （优先随机取复习池中未用过的词，否则取本课前两个位置的词）：
 * 第 2 个位置出 Wordbank（无词块时出 Listen），第 3 个位置隔次尝试 Fill 填空，不成则出 PickSound；
 * 结尾有 4 个以上带中文释义的词时加一道 Match。
 */
fun buildLearnSteps(
    all: List<LearnItem>,
    reviewPool: List<LearnItem>,
    onlyUnmastered: Boolean,
    courseKind: String = "",
): List<LearnStep> {
    val todo = if (onlyUnmastered) all.filter { !it.mastered } else all
    if (todo.isEmpty()) return emptyList()
    val gloss = all.filter { it.glossZh.isNotEmpty() }
    // Holds the ids of review items already used as quiz targets or fill sources, so no id is
    // picked twice.
    val usedReview = mutableSetOf<Any>()
    // Starts true and flips at every third-position slot, whether or not a fill was made.
    var fillTurn = true
    val out = mutableListOf<LearnStep>()
    todo.forEachIndexed { i, item ->
        out += LearnStep.Speak(item)
        // 每 3 个词中第 2、3 个位置插入复习题
        if (i % 3 == 1 || i % 3 == 2) {
            val fresh = reviewPool.filter { it.id !in usedReview }.randomOrNull()
            val quizTarget: LearnItem?
            val options: List<LearnQuizOption>
            if (fresh != null) {
                usedReview += fresh.id
                quizTarget = fresh
                options = buildQuizOptions(fresh, fresh.reviewDistractors ?: emptyList(), emptyList())
            } else { // 复习池用完则回刷本课刚学词
                quizTarget = todo.getOrNull(i - 2)
                options = if (quizTarget != null) buildQuizOptions(quizTarget, emptyList(), gloss) else emptyList()
            }
            if (quizTarget != null) {
                val tokens = quizTarget.wordbank
                if (i % 3 == 1) { // Wordbank，无词块时退为 Listen
                    when {
                        tokens != null && tokens.tokens.isNotEmpty() ->
                            out += LearnStep.Wordbank(quizTarget, tokens.tokens, tokens.decoys)
                        options.size >= 2 -> out += LearnStep.Listen(quizTarget, options)
                    }
                } else { // Fill 间隔点：按课型出填空（词汇课字母 / 场景课整词）
                    var fill: LearnStep? = if (fillTurn) {
                        // 依次尝试：复习目标、复习池其余未用词、本课已学词
                        val pool = buildList {
                            add(quizTarget)
                            addAll(reviewPool.filter { it.id !in usedReview && it.id != quizTarget.id }.shuffled())
                            // take(i + 1) includes the item just spoken.
                            addAll(todo.take(i + 1).shuffled())
                        }
                        pool.firstNotNullOfOrNull { candidate ->
                            makeFillStep(candidate, all, courseKind)?.also { usedReview += candidate.id }
                        }
                    } else null
                    fillTurn = !fillTurn
                    if (fill != null) out += fill
                    else if (options.size >= 2) out += LearnStep.PickSound(quizTarget, options) // 填空不成则出 PickSound
                }
            }
        }
    }
    // The Match pairs come from every glossed item in the lesson, mastered or not.
    if (gloss.size >= 4) out += LearnStep.Match(gloss.shuffled().take(4))
    return out
}

/** 一道题的选项：目标词 + 干扰词，洗好的 4 选 1 */
private fun buildQuizOptions(
    target: LearnItem,
    decoyItems: List<LearnItem>,
    decoyPool: List<LearnItem>,
    count: Int = 4
): List<LearnQuizOption> {
    val options = mutableListOf<LearnQuizOption>()
    options += LearnQuizOption(target.promptPt, target.glossZh, target.audioUrl, true)
    // Given decoy items win over the pool and are never topped up from it, so fewer than count
    // options can come back.
    val distractors = if (decoyItems.isNotEmpty()) {
        decoyItems.take(count - 1).map { LearnQuizOption(it.promptPt, it.glossZh, it.audioUrl, false) }
    } else {
        decoyPool.filter { it.id != target.id }.shuffled()
            .take(count - 1).map { LearnQuizOption(it.promptPt, it.glossZh, it.audioUrl, false) }
    }
    options.addAll(distractors)
    return options.shuffled()
}
