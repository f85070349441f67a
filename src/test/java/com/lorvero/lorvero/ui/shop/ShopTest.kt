/*
 * Tests a seller's shop end to end: publishing, the manage list with counts and paging, taking
 * products off sale, deleting and restoring them, categories, image upload, AI batch fill, the
 * detail screen with favorites, category browsing and chat. Most checks call the manage screen's
 * functions directly with ListState. The results are then compared with the stub server's shop
 * store. Some tests render composables and wait on their text. Work launched through act runs on
 * Dispatchers.IO, so those tests poll with the local waitFor instead of the compose clock.
 */
package com.lorvero.lorvero.ui.shop

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.stubs.Handler
import com.lorvero.stubs.StubServer
import com.lorvero.lorvero.ui.theme.LorveroTheme
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private val shop get() = Backend.server.shop
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Unlike the other test classes, this one matches substrings, so labels such as "在售 23" can be
     * matched by their whole text or by parts of it.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun token() = runBlocking { Graph.auth.validAccessToken()!! }
    private fun me() = Graph.auth.user.value!!.id
    /**
     * Polls every 20 ms for up to 30 s on the test thread, for work running on IO threads; on
     * timeout, check throws IllegalStateException("timed out").
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /**
     * Publishes straight through the API with a fixed price of "12,5", which uses a decimal comma;
     * categoryId 0 means no category.
     */
    private fun publish(name: String, categoryId: Int = 0, images: List<String> = emptyList(), namePt: String = "") = runBlocking {
        ShopManageApi.publish(ShopManageApi.PublishFields(nameZh = name, namePt = namePt, price = "12,5", categoryId = categoryId, imageKeys = images), token())
    }

    /** A real PNG (or, with jpeg=false, a text file) in the cache, as the photo picker would hand over. */
    private fun photo(name: String, jpeg: Boolean = true): Uri {
        val f = File(context.cacheDir, name)
        // When jpeg is true the file holds a 64×48 bitmap encoded as PNG at quality 100; otherwise
        // it holds plain text.
        if (jpeg) f.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        else f.writeText("not an image")
        return Uri.fromFile(f)
    }

    /** The manage screen's own states, loaded the way the screen loads them. */
    private class ListState {
        val loading = mutableStateOf(false); val error = mutableStateOf<String?>(null); val page = mutableIntStateOf(1)
        val category = mutableIntStateOf(0); val items = mutableStateOf<List<ShopProductCard>>(emptyList())
        val hasMore = mutableStateOf(false); val counts = mutableStateOf<Triple<Int, Int, Int>?>(null)
        val categoryCounts = mutableStateOf<List<ShopCategoryCount>>(emptyList()); val visible = mutableStateOf<Boolean?>(null)
        fun load(segment: String) = runBlocking { load(loading, error, page, segment, category, items, hasMore, counts, categoryCounts, visible, true) }
        /**
         * Launches block on a fresh IO scope and returns at once, so callers must poll for the
         * states to change.
         */
        fun act(segment: String, block: suspend (String) -> Unit) {
            act(CoroutineScope(Dispatchers.IO), loading, error, page, segment, category, items, hasMore, counts, categoryCounts, visible, block)
        }
    }

    /**
     * 23 products make two pages: the first load gives 20 with hasMore set, and the next page adds
     * 3 for 23 with hasMore cleared. counts reads as (on sale, off sale, deleted), here (23, 0,
     * 0).
     */
    @Test fun myProductsListAndPage() {
        Backend.signIn()
        repeat(23) { publish("商品$it") }
        val s = ListState()
        s.load("active")
        assertEquals(20, s.items.value.size)
        assertTrue(s.hasMore.value)
        assertEquals(Triple(23, 0, 0), s.counts.value)
        runBlocking { loadNextPage(s.page, s.loading, s.error, "active", s.category, s.items, s.hasMore, s.counts, s.categoryCounts, s.visible) }
        assertEquals(23, s.items.value.size)
        assertFalse(s.hasMore.value)
        compose.setContent { LorveroTheme { ShopManageScreen(onBack = {}) } }
        // The screen shows the on-sale count and the newest product, "商品22".
        compose.waitUntil(30_000) { shows("在售 23") && shows("商品22") }
    }

    @Test fun offSaleAndBackThenDeleteAndRestore() {
        Backend.signIn()
        publish("茶叶")
        val s = ListState()
        s.load("active")
        val card = s.items.value.single()
        // The action is built and then invoked, and it runs on the IO scope. Counts move from (1,
        // 0, 0) to (0, 1, 0), and the on-sale list ends up empty.
        ToggleProductAction(card, CoroutineScope(Dispatchers.IO), s.loading, s.error, s.page, "active", s.category, s.items, s.hasMore, s.counts, s.categoryCounts, s.visible)()
        waitFor { s.counts.value == Triple(0, 1, 0) }
        assertTrue(s.items.value.isEmpty())
        // act reloads the segment it is given, so toggling from "inactive" puts the product back
        // on sale: (1, 0, 0).
        s.act("inactive") { ShopManageApi.toggle(card.id, it) }
        waitFor { s.counts.value == Triple(1, 0, 0) }
        s.act("active") { deleteProduct(card, it) }
        waitFor { s.counts.value == Triple(0, 0, 1) }
        // A deleted product cannot be taken on sale again until it is restored.
        s.act("deleted") { ShopManageApi.toggle(card.id, it) }
        waitFor { s.error.value == "已删除的商品请先恢复" }
        // Restoring returns the product off sale, (0, 1, 0), not on sale.
        s.act("deleted") { restoreProduct(card, it) }
        waitFor { s.counts.value == Triple(0, 1, 0) }
        assertEquals("inactive", shop.products[card.id]!!.status)
    }

    @Test fun createCategoryAndAssignAProduct() {
        Backend.signIn()
        val categories = mutableStateOf<List<ShopCategory>>(emptyList())
        // target 1 is an index into batch, so it names the second card, the one with id 2.
        val batch = mutableStateOf(listOf(BatchItem(1, photo("a.png")), BatchItem(2, photo("b.png"))))
        val target = mutableStateOf<Int?>(1)
        val shared = mutableIntStateOf(0)
        val error = mutableStateOf<String?>(null)
        // The new category is assigned only to the target card; the first card keeps category 0
        // and target is reset to null.
        runBlocking { createCategoryAndAssign("茶具", categories, target, batch, shared, error) }
        val id = categories.value.single { it.label == "茶具" }.id
        assertEquals(id, batch.value[1].fields.categoryId)
        assertEquals(0, batch.value[0].fields.categoryId)
        assertEquals(null, target.value)
        // The same name twice is refused with the server's message.
        runBlocking { createCategoryAndAssign("茶具", categories, target, batch, shared, error) }
        assertEquals("分类已存在", error.value)
        publish("紫砂壶", categoryId = id)
        publish("其他")
        val s = ListState()
        // Filtering by the new category lists only "紫砂壶". categoryCounts lists only 茶具, with a
        // count of 1; "其他" was published with category 0 and is not counted there.
        s.category.intValue = id
        s.load("active")
        assertEquals(listOf("紫砂壶"), s.items.value.map { it.nameZh })
        assertEquals(listOf(ShopCategoryCount(id, "茶具", 1)), s.categoryCounts.value)
    }

    @Test fun publishWithAnImageAndEditIt() {
        Backend.signIn()
        // The form refuses a product without a name before anything is sent.
        var submitted = false
        val editing = mutableStateOf<ShopProductCard?>(null)
        // key on editing.value rebuilds the form whenever a card is set, so it starts from that
        // card's fields.
        compose.setContent { LorveroTheme { key(editing.value) { ShopPublishForm(card = editing.value, onSubmit = { submitted = true }, onCancel = {}) } } }
        compose.onNodeWithText("发布").performClick()
        compose.waitUntil(30_000) { shows("请填写商品名称") }
        assertFalse(submitted)
        assertTrue(shop.products.values.none { it.owner == me() })
        // The upload flow: sign, PUT, then the key goes with the product.
        val key = runBlocking { ShopManageApi.uploadImage(context, photo("p.png"), 0, token()) }
        publish("青花瓷", images = listOf(key), namePt = "Porcelana azul")
        val s = ListState()
        s.load("active")
        val card = s.items.value.single()
        assertEquals(listOf(key), card.imageKeys)
        assertNotNull(card.image)
        // A real PNG body is far larger than 100 bytes, so this shows that the picture's bytes
        // reached the server.
        assertTrue(Backend.server.files.stored[key]!!.size > 100)
        // Editing keeps the uploaded image and the Portuguese name the form leaves blank, and saves the new name.
        editing.value = card
        compose.waitUntil(30_000) { shows("青花瓷") }
        // The only node showing "青花瓷" is the name field, which is filled from the card.
        compose.onNodeWithText("青花瓷").performTextReplacement("青花瓷瓶")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(30_000) { submitted }
        assertEquals("青花瓷瓶", shop.products[card.id]!!.nameZh)
        assertEquals(listOf(key), shop.products[card.id]!!.imageKeys)
        assertEquals("Porcelana azul", shop.products[card.id]!!.namePt)
    }

    @Test fun batchPublishFillsEachCardThenPublishesThem() {
        Backend.signIn()
        val batch = mutableStateOf(listOf(BatchItem(1, photo("tea.png")), BatchItem(2, photo("note.txt", jpeg = false))))
        val category = mutableIntStateOf(0)
        // generateOne runs for each index in turn, filling that card's fields from its image or
        // setting its aiError.
        runBlocking { batch.value.indices.forEach { generateOne(batch, context, category, it, token()) } }
        val filled = batch.value[0]
        assertEquals(null, filled.aiError)
        assertTrue(filled.fields.nameZh.startsWith("商品"))
        assertEquals(listOf(filled.imageKey), filled.fields.imageKeys)
        // A file that is not a photo of a product gets an error to retry, not fields.
        assertNotNull(batch.value[1].aiError)
        val results = runBlocking {
            // Every card gets price "9.9" in fixed mode; the second still has no name, so the
            // server refuses it with a message.
            ShopManageApi.publishBatch(batch.value.map { it.fields.copy(price = "9.9", priceMode = "fixed") }, token())
        }
        // Results are sorted by index because their order is not relied on.
        assertEquals(listOf(true, false), results.sortedBy { it.index }.map { it.success })
        assertEquals("请填写商品名称", results.single { !it.success }.message)
        assertEquals(1, shop.products.values.count { it.owner == me() })
    }

    @Test fun productDetailAndFavorite() {
        Backend.signIn()
        publish("普洱茶饼")
        val id = shop.products.values.single { it.owner == me() }.id
        // The second signIn switches to a different user, so the favorite is made by someone other
        // than the owner.
        Backend.signIn()
        compose.setContent { LorveroTheme { ShopProductDetailScreen(id, onBack = {}, onOpenUser = {}) } }
        compose.waitUntil(30_000) { shows("普洱茶饼") }
        compose.onNodeWithText("收藏").performClick()
        // The server keys favorites as "<user>:market_product:<product id>".
        compose.waitUntil(30_000) { "${me()}:market_product:$id" in shop.favorites }
        val (detail, _) = runBlocking { ShopManageApi.detail(id, token()) }
        assertTrue(detail.isFavorited)
    }

    @Test fun browseAShopByCategory() {
        Backend.signIn()
        val categories = mutableStateOf<List<ShopCategory>>(emptyList())
        val error = mutableStateOf<String?>(null)
        runBlocking {
            createCategoryAndAssign("绿茶", categories, mutableStateOf<Int?>(null), mutableStateOf<List<BatchItem>>(emptyList()), mutableIntStateOf(0), error)
            createCategoryAndAssign("红茶", categories, mutableStateOf<Int?>(null), mutableStateOf<List<BatchItem>>(emptyList()), mutableIntStateOf(0), error)
        }
        // Destructuring relies on categories listing 绿茶 before 红茶, the order in which they were
        // created.
        val (green, red) = categories.value
        (1..22).forEach { publish("龙井 %02d".format(it), green.id) }
        publish("祁门红茶", red.id)
        val owner = me()
        // Logged out, so the shop is browsed as a visitor through userProducts.
        Backend.loggedOut()
        val shown = runBlocking { ShopManageApi.userProducts(owner) }.categories
        compose.setContent { LorveroTheme { ShopCategoryBrowser(owner, shown, onOpenProduct = {}) } }
        // The browser opens on the first category: the newest 绿茶 product is shown and the 红茶 one
        // is not.
        compose.waitUntil(30_000) { shows("龙井 22") }
        assertFalse(shows("祁门红茶"))
        // The end of the first 20 asks for the next page once: the two oldest, each shown once. As
        // on a phone's network, the page answers only after the list has drawn a frame meanwhile.
        @Suppress("UNCHECKED_CAST")
        val routes = StubServer::class.java.getDeclaredField("routes").apply { isAccessible = true }.get(Backend.server) as Map<String, MutableMap<String, Handler>>
        val list = routes.getValue("/api/v1/app-user-products.php")
        val plain = list.getValue("list")
        val answer = CountDownLatch(1)
        // Requests for page 2 and later wait on the latch for up to 30 s before answering with the
        // original handler.
        list["list"] = { r -> if (r.int("page", 1) > 1) answer.await(30, TimeUnit.SECONDS); plain(r) }
        try {
            // The second scrollable node is the product list.
            val products = compose.onAllNodes(hasScrollAction())[1]
            // Scrolling to index 19, the 20th item, triggers the next page. waitForIdle lets the
            // list draw while that request is held, and only then is the latch released.
            products.performScrollToIndex(19)
            compose.waitForIdle()
            answer.countDown()
            // Scrolling to index 21 fails until the two extra items exist, so it is retried until
            // it succeeds and "龙井 01" is shown.
            compose.waitFor { runCatching { products.performScrollToIndex(21) }.isSuccess && shows("龙井 01") }
        } finally { list["list"] = plain }
        // Exactly one "龙井 02" node means the next page was appended only once.
        assertEquals(1, compose.onAllNodes(hasText("龙井 02")).fetchSemanticsNodes().size)
        compose.onNodeWithText("红茶").performClick()
        compose.waitUntil(30_000) { shows("祁门红茶") }
        assertFalse(shows("龙井"))
    }

    @Test fun chatWithTheSellerOpensAConversation() {
        Backend.signIn()
        publish("铁观音")
        val seller = me()
        val id = shop.products.values.single { it.owner == seller }.id
        compose.setContent { LorveroTheme { ShopProductDetailScreen(id, onBack = {}, onOpenUser = {}) } }
        compose.waitUntil(30_000) { shows("铁观音") }
        // Your own shop's product refuses the chat.
        compose.onNodeWithText("在线聊").performClick()
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "这是你自己店铺的商品" }
        // A second user signs in while the screen stays composed, and becomes the buyer.
        Backend.signIn()
        val buyer = me()
        compose.onNodeWithText("在线聊").performClick()
        val chats = Backend.server.messages
        compose.waitUntil(30_000) { chats.conversations.values.any { it.member(buyer) != null && it.member(seller) != null } }
        val conv = chats.conversations.values.single { it.member(buyer) != null && it.member(seller) != null }
        compose.waitUntil(30_000) { chats.messages.any { it.conversationId == conv.id && it.type == "product_card" } }
        // The conversation records the product id as its source.
        assertEquals("$id", conv.sourceRef)
    }
}
