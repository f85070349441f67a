/*
 * Reacts only to the news_article route. It takes the pending article id, clears the stored route,
 * closes login if it is shown, and then navigates.
 */
package com.lorvero.lorvero

/** Push-тап доставил маршрут — переходим к соответствующей статье. */
class NewsRouteCollector(
  private val showLogin: androidx.compose.runtime.MutableState<Boolean>,
  private val nav: androidx.navigation.NavHostController,
) : kotlinx.coroutines.flow.FlowCollector<String?> {
  override suspend fun emit(route: String?) {
    if (route != "news_article") return
    val id = com.lorvero.lorvero.core.PushRouteStore.consumeArticleId()
    com.lorvero.lorvero.core.PushRouteStore.consume()
    if (showLogin.value) { showLogin.value = false; kotlinx.coroutines.delay(300) }
    // A positive id opens that article and any other id opens the news list. For example, id 42
    // gives news_article/42. Navigation errors are swallowed.
    runCatching { nav.navigate(if (id > 0) "news_article/$id" else "news") }
  }
}
