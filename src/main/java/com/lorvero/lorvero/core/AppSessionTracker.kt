package com.lorvero.lorvero.core

import android.content.Context
import com.lorvero.lorvero.Graph
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Anonimné sledovanie používania aplikácie: začiatok/koniec session +
 * periodický ping na /api/v1/app-session.php.
 *
 * Všetky sieťové volania idú cez IO scope, aby nikdy nezablokovali UI; ktorákoľvek
 * výnimka sa odchytí lokálne a nie je vypustená von z coroutiny.
 *
 * Platforma sa posiela v body (platform="android").
 */
object AppSessionTracker {

    private const val PREF = "app_session"
    private const val KEY_DEVICE = "device_id"

    /**
     * SupervisorJob keeps one failed launch from cancelling the shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var sessionId: Int? = null
    private var pingJob: Job? = null
    private val generation = AtomicInteger(0)

    /** Trvalý anonymný id zariadenia (UUID uložené v SharedPreferences). */
    private fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE, it).apply()
        }
    }

    /** Verzia z PackageManagera (vlastný balíček); pri chybe prázdny reťazec. */
    private fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    /** Otvorí session na serveri a uloží [sessionId]. */
    fun begin(context: Context, tab: String = "home") {
        // The application context keeps the coroutine from holding an Activity.
        val app = context.applicationContext
        // Stops the ping loop of any earlier session before asking for a new one.
        pingJob?.cancel()
        val gen = generation.incrementAndGet()
        scope.launch {
            runCatching {
                val body = JSONObject().apply {
                    put("action", "start")
                    put("platform", "android")
                    put("device_id", deviceId(app))
                    put("version", appVersion(app))
                    put("tab", tab)
                }.toString()
                val resp = Graph.api.postJson("/api/v1/app-session.php", body, Graph.auth.validAccessToken())
                // optInt yields 0 when session_id is missing or not a number, so only a positive
                // id opens a session and starts pinging. A non-JSON reply throws and is swallowed
                // by runCatching.
                val id = JSONObject(resp).optInt("session_id", 0)
                if (id > 0) {
                    val current = synchronized(this@AppSessionTracker) {
                        (generation.get() == gen).also { if (it) sessionId = id }
                    }
                    if (current) startPinging() else postEnd(id)
                }
            } // chyby sa ignorujú
        }
    }

    /** Zatvorí session na serveri a zastaví pingovanie. */
    fun end() {
        pingJob?.cancel()
        pingJob = null
        // Clearing the id before sending means a repeated end() returns here and sends no second
        // "end", and a running ping loop exits at its next tick.
        val id = synchronized(this@AppSessionTracker) {
            generation.incrementAndGet()
            sessionId.also { sessionId = null }
        } ?: return
        scope.launch { runCatching { postEnd(id) } }
    }

    /** Oznámi serveru koniec session [id]. */
    private suspend fun postEnd(id: Int) {
        Graph.api.postJson("/api/v1/app-session.php",
            JSONObject().apply {
                put("action", "end")
                put("session_id", id)
            }.toString(), Graph.auth.validAccessToken())
    }

    private fun startPinging() {
        pingJob = scope.launch {
            while (true) {
                // The delay comes first, so the first ping goes out 60 s after the start, not
                // right away.
                delay(60_000L)
                val id = sessionId ?: return@launch
                // ping každú minútu, kým existuje session; chyby sa ignorujú
                runCatching {
                    Graph.api.postJson("/api/v1/app-session.php",
                        JSONObject().apply {
                            put("action", "ping")
                            put("session_id", id)
                        }.toString(), Graph.auth.validAccessToken())
                }
            }
        }
    }
}
