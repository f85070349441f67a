/*
 * The device's stand-in: runs the app (LorveroApplication → MainActivity) under Robolectric as a phone
 * would (its main thread runs the app's effects, its clock follows the real one) and does what a phone's
 * screen, keys and system would do, nothing more. It reads one command a line on stdin; the app runs on
 * while none comes, and after each one the launcher waits until the screen holds still (10 s at most):
 *   tree                      print the screen's text tree (dialogs included), each clickable node numbered
 *                             [#n], and the latest toast (once)
 *   tap <text or #n>          tap the element showing <text> (or described by it), or the node numbered #n
 *   tap at <x>,<y>            tap that point of the screen, in the units the tree gives unlabeled nodes (pixels)
 *   hold <text or #n> [s]     a long press, or a press held s seconds and then released (also `hold at <x>,<y> [s]`)
 *   type <field> = <text>     type into the field whose hint (or text) is <field>, or the field #n
 *   scroll down|up [#n]       swipe the first scrollable (or the one holding #n) by most of its height
 *   swipe left <text or #n>   swipe the row holding that element to the left
 *   back                      the back key: it goes to the topmost window (dialog, sheet, menu) first
 *   sleep <seconds>           let the app run that long
 *   pick <file> [<file> …]    answer the open photo picker, file chooser or camera with those files (the
 *                             camera's are copied to the output Uri the app gave)
 *   allow | deny              answer the open permission request
 *   mic <file.wav>            the microphone hears that file from then on: AudioRecord reads its PCM, and a
 *                             MediaRecorder started later writes its bytes to the output file
 *   gallery <file> [<file> …] put those pictures into the phone's gallery, as a camera app would (MediaStore)
 *   shake                     shake the phone: its accelerometer sends the readings of a short shake
 *   push <key>=<value> …      tap a notification: MainActivity gets an intent with those extras
 *   share <file>              another app shares the file here (ACTION_SEND, the file as EXTRA_STREAM)
 *   shot <file.png>           save the screen as a PNG: every window, bottom to top, as the tree lists them
 *   quit                      end the session; piped input must end with it, since exec:exec never passes on
 *                             the end of input
 * Touches land as a finger's do: on the topmost window under them, or on a dialog or sheet that holds the
 * screen. Picked and shared files reach the app as content:// Uris that its FileProvider serves (from a
 * copy in its cache), as another app's would. The phone's gallery is a MediaStore provider holding the pictures
 * `gallery` put there. MediaPlayer plays a source for its length (a WAV's, from its header; other audio is
 * counted at 128 kbit/s).
 * Backend: the stub server started here on a free port, unless -Dlorvero.api.base names a running one.
 * Start: `mvn -q test-compile exec:exec@run-app` (see README).
 */
package com.lorvero.stubs

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.MimeTypeMap
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import com.lorvero.lorvero.MainActivity
import java.io.File
import java.lang.reflect.Method
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

fun main() {
    if (System.getProperty("lorvero.api.base").isNullOrBlank()) {
        val server = StubServer().start()
        System.setProperty("lorvero.api.base", server.baseUrl)
        println("[run-app] stub server on ${server.baseUrl}")
    }
    System.setProperty("app.session", "true")
    val result = JUnitCore.runClasses(AppSession::class.java)
    result.failures.forEach { println("[run-app] ${it.trace}") }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** The session itself; Surefire does not pick it up (its name is no *Test, and it needs app.session). */
/** Robolectric's runner, but the process starts as Android's does: the manifest's content providers
 *  (Firebase's start-up provider among them) are created before the application's onCreate. */
class DeviceRunner(c: Class<*>) : RobolectricTestRunner(c) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

@RunWith(DeviceRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = [AppSession.Recorder::class, AppSession.Player::class])
class AppSession {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val roots = mutableListOf<ViewRootForTest>()
    private var numbered = listOf<Pair<ViewRootForTest, SemanticsNode>>()
    private var clock = now()
    private var toasts = 0
    private var answered: ShadowActivity.PermissionsRequest? = null
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    @Test fun session() {
        assumeTrue(System.getProperty("app.session") == "true")
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames come when the app's clock reaches them, and that clock follows the real one.
        ShadowChoreographer.setPaused(true)
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)).addSensor(accelerometer)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        println("[run-app] started; commands: tree | tap <text, #n or at x,y> | hold <text, #n or at x,y> [s] | type <field> = <text> | " +
            "scroll down|up [#n] | swipe left <text or #n> | back | sleep <s> | pick <file> … | allow | deny | " +
            "mic <file.wav> | gallery <file> … | shake | push <key>=<value> … | share <file> | shot <file.png> | quit")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readlnOrNull).forEach(lines::put); lines.put("quit") }
        while (true) {
            val line = lines.poll(10, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) { pump(); continue }
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "quit" -> return
                    "tree" -> printTree()
                    "tap" -> spot(arg).let { (on, at) -> press(on, at, 50) }
                    "hold" -> {
                        val s = arg.substringAfterLast(' ').toDoubleOrNull()?.takeIf { ' ' in arg }
                        val (on, at) = spot(if (s != null) arg.substringBeforeLast(' ').trim() else arg)
                        press(on, at, s?.let { (it * 1000).toLong() } ?: 800)
                    }
                    "type" -> field(arg.substringBefore('=').trim()).let { (_, node) ->
                        node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
                        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(arg.substringAfter('=', "").trim()))
                    }
                    "scroll" -> scroll(arg.substringBefore(' '), arg.substringAfter(' ', "").trim())
                    "swipe" -> {
                        require(arg.substringBefore(' ') == "left") { "swipe left <text or #n>" }
                        val target = find(arg.substringAfter(' ', "").trim())
                        val y = visible(target).y
                        val w = target.first.view.width
                        press(target.first.view, Offset(w * 0.9f, y), 100, Offset(w * 0.1f, y))
                    }
                    "back" -> windows().last().view.rootView.let { top ->
                        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                    }
                    "sleep" -> runFor((arg.toDouble() * 1000).toLong())
                    "pick" -> pick(arg.split(' ').filter { it.isNotBlank() })
                    "allow", "deny" -> answerPermissions(cmd == "allow")
                    "mic" -> {
                        mic = File(arg).also { require(it.isFile) { "no file $arg" } }
                        ShadowAudioRecord.setSourceProvider { record -> Heard(mic!!, record) }
                    }
                    "gallery" -> arg.split(' ').filter { it.isNotBlank() }.ifEmpty { error("gallery <file> [<file> …]") }.forEach(::addToGallery)
                    "shake" -> shake()
                    "push" -> controller.newIntent(Intent(activity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .apply { arg.split(' ').filter { '=' in it }.forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) } })
                    "share" -> controller.newIntent(Intent(Intent.ACTION_SEND).setClass(activity, MainActivity::class.java)
                        .setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(arg).extension.lowercase()) ?: "application/octet-stream")
                        .putExtra(Intent.EXTRA_STREAM, offer(arg)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    "shot" -> {
                        val screen = activity.window.decorView
                        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bmp)
                        // Every window, bottom to top, at its place on the screen; one that dims what lies behind it does so.
                        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.forEach { v ->
                            val params = v.layoutParams as? WindowManager.LayoutParams
                            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                            }
                            val at = screenOf(v)
                            canvas.save()
                            canvas.translate(at.x, at.y)
                            v.draw(canvas)
                            canvas.restore()
                        }
                        File(arg.ifEmpty { "screen.png" }).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("[run-app] saved ${File(arg.ifEmpty { "screen.png" }).absolutePath}")
                    }
                    else -> println("[run-app] unknown command: $cmd")
                }
                if (cmd != "tree" && cmd != "shot" && cmd != "sleep") settle()
                if (activity.isFinishing) { println("[run-app] the app closed"); return }
                if (cmd != "tree" && cmd != "shot") println("[run-app] ok")
            } catch (e: Throwable) {
                println("[run-app] ${cmd}: ${e.message?.lineSequence()?.firstOrNull() ?: e}")
            }
        }
    }

    /** The real clock (the app's own, System.currentTimeMillis included, is Robolectric's). */
    private fun now() = Instant.now().toEpochMilli()

    /**
     * Runs the app's main thread up to now: its clock moves as the real one did (at most 100 ms a step, as a slow phone lags),
     * then lays the windows out as a phone's draw pass would (Robolectric runs none, and Compose lays out there).
     */
    private fun pump() {
        val t = now()
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((t - clock).coerceIn(0, 100)))
            windows().forEach { it.measureAndLayoutForTest() }
        } catch (e: Throwable) {
            println("[run-app] the app threw: $e")
        }
        clock = t
    }

    /** Lets the app run for [ms] of real time. */
    private fun runFor(ms: Long) {
        val end = now() + ms
        do { Thread.sleep(10); pump() } while (now() < end)
    }

    /**
     * Runs the app until the screen has held still for half a second (1.5 s while something moves, as a page
     * transition does) with no background work running; 10 s at most.
     */
    private fun settle() {
        val start = now()
        var last = treeLines()
        var still = start
        while (now() - start < 10_000) {
            runFor(50)
            val lines = treeLines()
            val busy = Thread.getAllStackTraces().keys.any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE }
            if (lines != last || busy) { last = lines; still = now() } else if (now() - still >= if (moving()) 1500 else 500) return
        }
    }

    /** Whether Compose still has work or frames to run (an animation, say). */
    private fun moving() = Recomposer.runningRecomposers.value.any { it.hasPendingWork }

    /** The windows showing Compose content, bottom (the activity's) to top. */
    private fun windows() = roots.filter { it.view.isAttachedToWindow && it.view.isShown }

    private fun flat(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::flat)

    /** Every node on the screen with its window, the topmost window first. */
    private fun nodes() = windows().reversed().flatMap { root -> flat(root.semanticsOwner.rootSemanticsNode).map { root to it } }

    private fun texts(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * The node numbered #n in the tree, or the one showing [what], the topmost window first: its text (one of its texts,
     * or all of them as the tree prints them), then its description, then part of a text.
     */
    private fun find(what: String): Pair<ViewRootForTest, SemanticsNode> {
        if (what.startsWith("#")) {
            treeLines()
            return numbered.getOrNull((what.drop(1).toIntOrNull() ?: 0) - 1) ?: error("no node numbered $what (see tree)")
        }
        val all = nodes()
        return all.firstOrNull { (_, n) -> texts(n).any { it == what } || texts(n).joinToString(" ") == what }
            ?: all.firstOrNull { (_, n) -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(what) }
            ?: all.firstOrNull { (_, n) -> texts(n).any { what in it } }
            ?: error("nothing on the screen shows \"$what\"")
    }

    private fun field(name: String): Pair<ViewRootForTest, SemanticsNode> {
        if (name.startsWith("#")) return find(name).also { require(SemanticsActions.SetText in it.second.config) { "$name is no field" } }
        return nodes().firstOrNull { (_, n) -> SemanticsActions.SetText in n.config && texts(n).any { name in it } } ?: error("no field \"$name\"")
    }

    /** Where the node shows, in its window; a node scrolled out of sight is first scrolled in, as a finger would. */
    private fun visible(target: Pair<ViewRootForTest, SemanticsNode>): Offset {
        val root = target.first
        var node = target.second
        repeat(3) {
            val b = node.boundsInRoot
            if (b.width > 0 && b.height * 2 >= node.size.height) return b.center
            var p = node.parent
            while (p != null && SemanticsActions.ScrollBy !in p.config) p = p.parent
            val view = p?.boundsInRoot ?: return b.center
            val at = node.positionInRoot
            fun delta(start: Float, end: Float, from: Float, to: Float) = if (start < from) start - from else if (end > to) end - to else 0f
            p.config[SemanticsActions.ScrollBy].action?.invoke(
                delta(at.x, at.x + node.size.width, view.left, view.right), delta(at.y, at.y + node.size.height, view.top, view.bottom))
            // The scroll is animated, and a finger landing on a list still moving only stops it.
            val end = now() + 1000
            do runFor(50) while (moving() && now() < end)
            node = flat(root.semanticsOwner.rootSemanticsNode).firstOrNull { it.id == node.id } ?: error("the element went away")
        }
        return node.boundsInRoot.center
    }

    /** Where the view's corner is on the screen. */
    private fun screenOf(v: View) = IntArray(2).also(v::getLocationOnScreen).let { Offset(it[0].toFloat(), it[1].toFloat()) }

    /** Where a finger lands for [what], with the view it is measured in: the point `at x,y` of the screen, or the element [find] gives. */
    private fun spot(what: String): Pair<View, Offset> {
        val xy = Regex("""at (\d+),(\d+)""").matchEntire(what)?.groupValues
        if (xy == null) return find(what).let { it.first.view to visible(it) }
        val screen = activity.window.decorView
        return screen to Offset(xy[1].toFloat(), xy[2].toFloat()) - screenOf(screen)
    }

    /**
     * A finger on [at] (in the view [on]'s window), held [ms] (moving to [to] on the way if given), then lifted. As on a phone,
     * the touch goes to the topmost window under the finger, or to a modal window (dialog, sheet) above it.
     */
    private fun press(on: View, at: Offset, ms: Long, to: Offset = at) {
        val from = screenOf(on)
        val (start, end) = at + from to to + from
        val window = windows().map { it.view.rootView }.distinct().reversed().first { w ->
            val corner = screenOf(w)
            val flags = (w.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0
            Rect(corner, Size(w.width.toFloat(), w.height.toFloat())).contains(start) ||
                flags and (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
        }
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, p: Offset) {
            val corner = screenOf(window)
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0)
            e.source = InputDevice.SOURCE_TOUCHSCREEN
            e.offsetLocation(-corner.x, -corner.y)
            window.dispatchTouchEvent(e)
            e.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, start)
        if (end != start) for (i in 1..10) { runFor(30); touch(MotionEvent.ACTION_MOVE, lerp(start, end, i / 10f)) }
        runFor(ms)
        touch(MotionEvent.ACTION_UP, end)
    }

    /** A swipe over most of the first vertical scrollable's height (or the one holding [at]), held still at its end so it does not fling. */
    private fun scroll(direction: String, at: String) {
        require(direction == "down" || direction == "up") { "scroll down|up [#n]" }
        val target = if (at.isNotEmpty()) find(at)
            else nodes().firstOrNull { SemanticsProperties.VerticalScrollAxisRange in it.second.config } ?: error("nothing on the screen scrolls")
        var list: SemanticsNode? = target.second
        while (list != null && SemanticsProperties.VerticalScrollAxisRange !in list.config) list = list.parent
        val b = (list ?: target.second).boundsInRoot
        val x = target.second.boundsInRoot.center.x
        val (low, high) = Offset(x, b.top + b.height * 0.85f) to Offset(x, b.top + b.height * 0.15f)
        if (direction == "down") press(target.first.view, low, 100, high) else press(target.first.view, high, 100, low)
    }

    /** Answers the latest photo picker, file chooser or camera the app opened, as the user choosing [files] there. */
    private fun pick(files: List<String>) {
        require(files.isNotEmpty()) { "pick <file> [<file> …]" }
        val shadow = shadowOf(activity)
        // The latest request first; the permission requests among them are answered by allow and deny.
        val request = generateSequence { shadow.nextStartedActivityForResult }
            .firstOrNull { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS } ?: error("no picker or camera is open")
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val data = if (output != null) {
            activity.contentResolver.openOutputStream(output)!!.use { out -> File(files[0]).inputStream().use { it.copyTo(out) } }
            null
        } else {
            val uris = files.map(::offer)
            Intent().setData(uris[0]).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
                clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
        }
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, data)
    }

    /** Answers the open permission request as the system dialog would. */
    private fun answerPermissions(allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: error("no permission request is open")
        answered = request
        val permissions = request.requestedPermissions
        if (allow) shadowOf(activity.application).grantPermissions(*permissions) else shadowOf(activity.application).denyPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        // The answer comes back as the system's does, as the result of the activity's permission request, which ends that request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    /** A file as a picker or another app hands it over: a content:// Uri, here the app's FileProvider serving a copy in its cache. */
    private fun offer(path: String): Uri {
        val source = File(path).also { require(it.isFile) { "no file $path" } }
        val copy = File(activity.cacheDir, "offered/${source.name}").also { it.parentFile!!.mkdirs(); source.copyTo(it, true) }
        return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", copy)
    }

    /** Puts the picture into the phone's gallery as a camera app does: a MediaStore row, then the file's bytes written to it. */
    private fun addToGallery(path: String) {
        val source = File(path).also { require(it.isFile) { "no file $path" } }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
            put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(source.extension.lowercase()) ?: "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/Camera/")
        }
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        activity.contentResolver.openOutputStream(uri)!!.use { out -> source.inputStream().use { it.copyTo(out) } }
    }

    /** A short shake of the phone held upright: 0.6 s of readings at the game rate, a swing of up to twice gravity from side to side. */
    private fun shake() {
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        for (i in 0 until 30) {
            val x = (2 * SensorManager.GRAVITY_EARTH * sin(2 * PI * 5 * i / 50)).toFloat()
            val event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(floatArrayOf(x, SensorManager.GRAVITY_EARTH, 0f)).build()
            sensors.sendSensorEventToListeners(event, accelerometer)
            runFor(20)
        }
    }

    private fun printTree() {
        treeLines().forEach(::println)
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("── toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    /** The screen's text, a line a node; clickable nodes are numbered (kept in [numbered]) and shown even without a label. */
    private fun treeLines(): List<String> {
        val out = mutableListOf<String>()
        val found = mutableListOf<Pair<ViewRootForTest, SemanticsNode>>()
        val shown = windows()
        shown.forEachIndexed { i, root ->
            if (shown.size > 1) out += if (i == 0) "── screen" else "── window ${i + 1} (dialog)"
            fun walk(node: SemanticsNode, depth: Int) {
                val c = node.config
                val parts = mutableListOf<String>()
                c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "[field: \"$it\"]" }
                c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() }?.let { parts += it }
                c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { parts += "($it)" }
                val clickable = SemanticsActions.OnClick in c || SemanticsActions.OnLongClick in c || SemanticsActions.SetText in c
                if (clickable) {
                    found += root to node
                    if (parts.isEmpty()) {
                        val screen = IntArray(2).also(root.view::getLocationOnScreen)
                        val at = node.boundsInRoot.center
                        parts += "(no label, at ${at.x.toInt() + screen[0]},${at.y.toInt() + screen[1]})"
                    }
                    parts.add(0, "[#${found.size}]")
                }
                if (parts.isNotEmpty()) {
                    val flags = buildString {
                        if (SemanticsActions.OnClick in c) append(" *")
                        if (SemanticsProperties.Disabled in c) append(" (disabled)")
                        if (c.getOrNull(SemanticsProperties.Selected) == true) append(" (selected)")
                    }
                    out += "  ".repeat(depth) + parts.joinToString(" ") + flags
                }
                node.children.forEach { walk(it, if (parts.isEmpty()) depth else depth + 1) }
            }
            walk(root.semanticsOwner.rootSemanticsNode, 0)
        }
        numbered = found
        return out
    }

    /** What the microphone hears after `mic`: the WAV file's PCM at the recording's own pace, then silence. */
    private class Heard(file: File, record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        private val pcm = file.readBytes().let { riffChunk(it, "data") ?: it }
        private var at = 0
        private val bytesPerSecond = record.sampleRate * record.channelCount * 2

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = if (at < pcm.size) pcm[at++] else 0
            if (isBlocking) Thread.sleep(sizeInBytes * 1000L / bytesPerSecond)
            return sizeInBytes
        }

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val bytes = ByteArray(sizeInShorts * 2)
            readInByteArray(bytes, 0, bytes.size, isBlocking)
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = ((bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
            return sizeInShorts
        }
    }

    /** MediaRecorder with the phone's microphone: a recording started after `mic` writes that file's bytes to its output file. */
    @Implements(MediaRecorder::class)
    class Recorder : ShadowMediaRecorder() {
        @Implementation public override fun start() {
            super.start()
            val out = outputPath ?: return
            mic?.copyTo(File(out), true)
        }
    }

    /** MediaPlayer that plays a source for its length: Robolectric's player, told the duration of each source it is given. */
    @Implements(MediaPlayer::class)
    class Player : ShadowMediaPlayer() {
        @Implementation public override fun setDataSource(path: String) {
            addMediaInfo(DataSource.toDataSource(path), MediaInfo(durationOf(path), 0))
            super.setDataSource(path)
        }

        /** How long the file or stream plays, in ms: a WAV's data over its byte rate; other audio counted at 128 kbit/s. */
        private fun durationOf(path: String): Int {
            val bytes = if ("://" in path) URL(path).readBytes() else File(path).readBytes()
            val format = riffChunk(bytes, "fmt ")?.takeIf { it.size >= 12 }
            val data = riffChunk(bytes, "data")
            if (format == null || data == null) return (bytes.size * 8L / 128).toInt()
            return (data.size * 1000L / ByteBuffer.wrap(format, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int.coerceAtLeast(1)).toInt()
        }
    }

    /** The phone's media store, as much of it as the gallery needs: image rows in SQLite under MediaStore's column names, each row's file on external storage. */
    class Gallery : ContentProvider() {
        private val db by lazy {
            SQLiteDatabase.create(null).apply {
                execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, " +
                    "bucket_display_name TEXT, date_added INTEGER, _data TEXT)")
            }
        }

        override fun onCreate() = true

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val row = ContentValues(values)
            val folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "${Environment.DIRECTORY_PICTURES}/"
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.trimEnd('/').substringAfterLast('/'))
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            val file = File(Environment.getExternalStorageDirectory(), folder + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            file.parentFile!!.mkdirs()
            row.put(MediaStore.MediaColumns.DATA, file.path)
            return Uri.withAppendedPath(uri, db.insert("images", null, row).toString())
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
            val id = uri.lastPathSegment?.toLongOrNull() ?: return db.query("images", projection, selection, selectionArgs, null, null, sortOrder)
            return db.query("images", projection, "_id = ?", arrayOf(id.toString()), null, null, null)
        }

        override fun getType(uri: Uri) = query(uri, arrayOf(MediaStore.MediaColumns.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val path = query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            return ParcelFileDescriptor.open(File(path ?: error("no picture $uri")), ParcelFileDescriptor.parseMode(mode))
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    }

    companion object {
        /** The file the microphone hears, set by `mic`. */
        var mic: File? = null

        /** The chunk [id] of a RIFF (WAV) file's bytes, or null when there is none. */
        fun riffChunk(b: ByteArray, id: String): ByteArray? {
            var p = 12
            while (b.size >= 12 && String(b, 0, 4) == "RIFF" && p + 8 <= b.size) {
                val size = ByteBuffer.wrap(b, p + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (String(b, p, 4) == id) return b.copyOfRange(p + 8, minOf(b.size, p + 8 + size))
                p += 8 + size + (size and 1)
            }
            return null
        }
    }
}
