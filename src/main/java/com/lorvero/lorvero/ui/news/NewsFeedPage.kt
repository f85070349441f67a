package com.lorvero.lorvero.ui.news

/** 一页新闻的完整结果. */
data class NewsFeedPage(
    val list: List<NewsArticle>,
    val hasMore: Boolean,
    val categories: List<NewsCategory>,
    val hot: List<NewsHotItem>
)
