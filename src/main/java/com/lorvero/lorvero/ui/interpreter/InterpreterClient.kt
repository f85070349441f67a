/*
 * Runs a push-to-talk voice interpretation session between Chinese and Portuguese over WebRTC.
 * start() builds a peer connection with a disabled microphone track and an events data channel,
 * then exchanges SDP over HTTP; each JSON event arriving on the channel is handled on the main
 * thread by handleEvent. Every utterance or typed message becomes a Turn in the observable turns
 * list, and transcripts and translated text stream into the last open turn. On response.done the
 * turn is checked once for wrong language, talk about translating, or lost numbers, and any of
 * these triggers a single retry with a corrective prefix. pendingResponses, cancelledResponses and
 * firstOutputItemId keep one requested response in flight and cancel responses or extra output
 * items the client did not ask for, while stop() releases the native objects and restores normal
 * audio routing.
 */
package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Cliente da interpretação em tempo real via WebRTC (canal de eventos "oai-events").
 * A faixa do microfone fica conectada desde o início; o push-to-talk só a habilita.
 */
class InterpreterClient(private val context: Context) {

    /**
     * Session lifecycle: IDLE until start(), CONNECTING while the SDP exchange runs, LIVE once the
     * remote answer is applied, then ENDED on stop() or FAILED through fail(), which stop() leaves
     * in place.
     */
    enum class Phase { IDLE, CONNECTING, LIVE, ENDED, FAILED }
    /**
     * Chooses which prompt and item header are used for a turn; typed text is always ZH2PT.
     */
    enum class Direction { ZH2PT, PT2ZH }

    /**
     * Extra data attached to a turn from outside through setAnnotation; usedReplyIndex is set
     * later by markReplyUsed and is null until then.
     */
    data class Annotation(val flag: Boolean, val tone: String, val sub: String, val replies: List<String>, val usedReplyIndex: Int? = null)

    /**
     * One row of the conversation. A turn is "open" while done is false, and handleEvent always
     * writes into the last open turn, so at most one turn is expected to be open at a time.
     */
    data class Turn(
        val id: Long,
        val direction: Direction,
        val original: String = "",
        val translated: String = "",
        val done: Boolean = false,
        val annotation: Annotation? = null,
        val userItemId: String? = null,       // item da fala original (para apagar ao corrigir)
        val assistantItemId: String? = null,  // item da fala traduzida (para apagar ao corrigir)
        val retried: Boolean = false,         // já reprocessado: não revalidar de novo (sem loop)
    )

    /**
     * Used only for the single SDP POST in postOfferGetAnswer, so these timeouts bound how long
     * the CONNECTING phase can hang on the network.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Compose state, so every write here and in the fields below is made on the main thread: scope
     * uses Dispatchers.Main and WebRTC callbacks hop onto it before touching state.
     */
    var phase by mutableStateOf(Phase.IDLE); private set
    var aiSpeaking by mutableStateOf(false); private set   // IA está traduzindo/falando
    var userSpeaking by mutableStateOf(false); private set // impede perguntar/corrigir durante push-to-talk
    var speakingDirection by mutableStateOf<Direction?>(null); private set
    var awaitingTranscript by mutableStateOf(false); private set // aguarda transcrição antes de traduzir
    /** Nível do microfone (0..1) durante o push-to-talk. */
    private val _micLevel = mutableFloatStateOf(0f)
    /**
     * Backed by a float state holder; startLevelPolling writes it every 100 ms while the user
     * speaks, and every path that ends speaking resets it to 0.
     */
    var micLevel: Float
        get() = _micLevel.floatValue
        private set(value) { _micLevel.floatValue = value }
    /**
     * Public setter, so the UI can clear it; fail() and the "error" event are the only writers
     * inside this class.
     */
    var errorText by mutableStateOf<String?>(null)
    /**
     * Mutated only through index assignment, add and removeAt, so Compose observes each change;
     * indices passed to callbacks refer to this list at the moment of the call.
     */
    val turns = mutableStateListOf<Turn>()
    /** Instruções de cada direção; em branco, vale o texto padrão. */
    var promptZh2pt: String = ""
    var promptPt2zh: String = ""

    // Primeiro item de saída da resposta em curso + captura do PCM remoto (voz da IA).
    private var firstOutputItemId: String? = null
    /**
     * Index of the turn whose reply audio is being recorded; -1 means no capture is active.
     */
    private var captureTurnIdx = -1
    private var capturePcm: ByteArrayOutputStream? = null
    /**
     * Overwritten by the sink with the format of the latest frame, so endCapture reports the
     * format of the last data received.
     */
    private var captureRate = 24000
    private var captureChannels = 1
    /**
     * The sink runs on a WebRTC audio thread while beginCapture and endCapture run on the main
     * thread, so the buffer, index and format are read and swapped only under this lock.
     */
    private val captureLock = Any()

    // Cada faixa remota recebe o sink de captura uma única vez.
    private val sinkedTrackIds = mutableSetOf<String>()
    /**
     * Attached to every remote audio track and dropped silently when no capture is running. Only
     * 16-bit frames are kept because consumers of onTurnAudio receive 16-bit PCM.
     */
    private val remoteSink = AudioTrackSink { data, bps, sampleRate, channels, _, _ ->
        if (bps != 16) return@AudioTrackSink
        synchronized(captureLock) {
            val c = capturePcm ?: return@synchronized
            captureRate = sampleRate; captureChannels = channels
            val bytes = ByteArray(data.remaining()); data.get(bytes)
            // The cap is sampleRate × channels × 240 bytes, which is 120 s of 16-bit audio: at
            // 24000 Hz mono, 5,760,000 bytes ÷ 48,000 bytes per second. Frames beyond it are
            // dropped.
            if (c.size() < sampleRate * channels * 240) c.write(bytes) // teto de ~2 minutos em PCM 16 bits
        }
    }

    /** Turno concluído: recebe o índice do turno na lista. */
    var onTurnDone: ((Int) -> Unit)? = null
    /** Transcrição original de um turno PT→ZH chegou: (índice, texto). */
    var onPtOriginal: ((Int, String) -> Unit)? = null
    /** PCM remoto capturado de uma resposta: (índice do turno, PCM 16 bits, taxa, canais). */
    var onTurnAudio: ((Int, ByteArray, Int, Int) -> Unit)? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main makes every
     * launched block run where Compose state may be written.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var peerConnection: PeerConnection? = null
    private var dataChannel: DataChannel? = null
    private var localAudioTrack: AudioTrack? = null
    private var localAudioSource: AudioSource? = null
    private var factory: PeerConnectionFactory? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var levelJob: Job? = null
    private var transcriptTimeout: Job? = null
    private var connectJob: Job? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Captured at beginSpeaking and used by endSpeaking to tag the new turn, because
     * speakingDirection is cleared before the turn is created.
     */
    private var pendingDirection: Direction = Direction.ZH2PT
    /**
     * Gives turns stable ids that survive removals, so markReplyUsed can find a turn after indices
     * have shifted.
     */
    private var nextTurnId = 1L
    // Respostas pedidas por nós; as que o servidor cria sem pedido são canceladas.
    private var pendingResponses = 0
    // Respostas canceladas pelo texto digitado cujo response.done ainda não chegou.
    private var cancelledResponses = 0

    // ─── ciclo de vida ───

    fun start(token: String, model: String) {
        // A second start while connecting or live is ignored; from ENDED or FAILED a new session
        // is built from scratch.
        if (phase == Phase.CONNECTING || phase == Phase.LIVE) return
        errorText = null
        aiSpeaking = false
        userSpeaking = false
        speakingDirection = null
        phase = Phase.CONNECTING
        // Kept so stop() can cancel a connection that is still negotiating.
        connectJob = scope.launch {
            try {
                connect(token)
                phase = Phase.LIVE
                forceSpeaker()
                // Tracks that arrived before the observer callbacks registered would otherwise
                // never get the capture sink; sinkedTrackIds prevents double attachment.
                attachRemoteSinks() // faixas remotas que já existem antes dos callbacks
            } catch (e: CancellationException) {
                // Cancellation from stop() must propagate instead of being reported as a
                // connection failure.
                throw e
            } catch (e: Exception) {
                // Any error from routing, factory setup, SDP or HTTP ends up here, and fail()
                // tears the session down.
                fail(e.message ?: "连接失败")
            }
        }
    }

    /**
     * Safe to call repeatedly: each release is wrapped in runCatching and every reference is
     * nulled afterwards. Pending capture is flushed first so its audio can still reach
     * onTurnAudio.
     */
    fun stop() {
        endCapture()
        connectJob?.cancel()
        transcriptTimeout?.cancel(); awaitingTranscript = false
        // 1. Para a medição do nível do microfone e fecha os turnos em aberto
        levelJob?.cancel(); micLevel = 0f
        pendingResponses = 0; cancelledResponses = 0
        // Open turns are closed without calling onTurnDone, so listeners are not told about turns
        // cut off by stopping.
        for (i in turns.indices) if (!turns[i].done) turns[i] = turns[i].copy(done = true)
        // 2. Fecha DataChannel
        runCatching { dataChannel?.unregisterObserver() }
        runCatching { dataChannel?.close() }
        runCatching { dataChannel?.dispose() }
        // 3. Fecha PeerConnection
        runCatching { peerConnection?.close() }
        runCatching { peerConnection?.dispose() }
        // 4. Dispose native WebRTC objects in reverse order
        runCatching { localAudioTrack?.dispose() }
        runCatching { localAudioSource?.dispose() }
        runCatching { factory?.dispose() }
        runCatching { audioDeviceModule?.release() }
        audioDeviceModule = null
        // 5. Devolve o áudio do aparelho ao modo normal
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
        }
        dataChannel = null; peerConnection = null; factory = null
        localAudioTrack = null; localAudioSource = null
        // Keeps FAILED when stop() is reached through fail(), so the UI can still tell a failure
        // from a normal end.
        if (phase != Phase.FAILED) phase = Phase.ENDED
    }

    // ─── push-to-talk ───

    fun beginSpeaking(direction: Direction) {
        // Speaking needs a live session and is not re-entrant while already pressed.
        if (phase != Phase.LIVE || userSpeaking) return
        // Pressing while the reply is still playing interrupts it: the server response is
        // cancelled and the current turn is closed with whatever translation it has.
        if (aiSpeaking) { sendJson(JSONObject().put("type", "response.cancel")); finishOpenTurn(); aiSpeaking = false }
        // Falar de novo enquanto a transcrição anterior não chegou encerra o turno pendente.
        if (awaitingTranscript) { awaitingTranscript = false; transcriptTimeout?.cancel(); finishOpenTurn() }
        // The direction is stored for endSpeaking; the mic track is enabled only now, because it
        // stays attached to the connection and is muted by default.
        pendingDirection = direction
        speakingDirection = direction
        // Enabling the existing track is what starts sending audio; no renegotiation is needed.
        localAudioTrack?.setEnabled(true)
        userSpeaking = true
        startLevelPolling()
    }

    /** Cancela a fala atual SEM traduzir: descarta o buffer e não cria turno nem resposta. */
    fun cancelSpeaking() {
        // Only meaningful while the button is held; otherwise the call is a no-op.
        if (phase != Phase.LIVE || !userSpeaking) return
        localAudioTrack?.setEnabled(false)
        userSpeaking = false
        speakingDirection = null
        levelJob?.cancel(); micLevel = 0f
        // Clearing the server input buffer drops the audio sent so far, so no transcription, turn
        // or response follows.
        sendJson(JSONObject().put("type", "input_audio_buffer.clear"))
    }

    /**
     * Muting the track first ensures nothing after the release reaches the buffer that is
     * committed below.
     */
    fun endSpeaking() {
        if (phase != Phase.LIVE || !userSpeaking) return
        localAudioTrack?.setEnabled(false)
        userSpeaking = false
        speakingDirection = null
        levelJob?.cancel(); micLevel = 0f
        // The turn starts with empty original and translated text; the transcription event later
        // fills original by finding the last turn whose original is still empty.
        turns.add(Turn(id = nextTurnId++, direction = pendingDirection))
        // Commit turns the buffered audio into a user item; the response is not requested here but
        // after the transcript, so the model translates the text item instead of the raw audio.
        sendJson(JSONObject().put("type", "input_audio_buffer.commit"))
        // A tradução é pedida quando a transcrição chega; sem ela em 4 s, é pedida assim mesmo.
        awaitingTranscript = true
        transcriptTimeout?.cancel()
        val dir = pendingDirection
        // If the transcript arrives first it clears awaitingTranscript and cancels this job;
        // otherwise, after 4000 ms the response is requested for the direction captured in dir.
        transcriptTimeout = scope.launch {
            kotlinx.coroutines.delay(4_000)
            // Rechecked after the delay because beginSpeaking or an error event may have cleared
            // the flag without cancelling the job in time.
            if (!awaitingTranscript) return@launch
            awaitingTranscript = false
            createResponse(dir)
        }
    }

    /**
     * Typed input is always treated as Chinese and translated to Portuguese. Blank text, a session
     * that is not live, or a held push-to-talk button make the call a no-op.
     */
    fun sendText(text: String) {
        val t = text.trim()
        if (t.isEmpty() || phase != Phase.LIVE || userSpeaking) return
        // Interrupting a reply that is still in progress also bumps cancelledResponses, so its
        // late response.done is ignored instead of closing or validating the new typed turn.
        // pendingResponses is lowered so createResponse below is not blocked.
        if (aiSpeaking) { sendJson(JSONObject().put("type", "response.cancel")); finishOpenTurn(); aiSpeaking = false; cancelledResponses++; pendingResponses = (pendingResponses - 1).coerceAtLeast(0) }
        // The typed text is stored as original directly, without the numeral conversion applied to
        // spoken Chinese.
        turns.add(Turn(id = nextTurnId++, direction = Direction.ZH2PT, original = t))
        sendJson(translationItemJson(Direction.ZH2PT, t))
        createResponse(Direction.ZH2PT)
    }

    /** Recupera a última mensagem em chinês para edição, removendo-a do contexto. */
    fun recallLastZhTurn(): String? {
        // Refuses while anything is in flight, because a pending response or transcript would
        // otherwise target a turn that is about to disappear.
        if (phase != Phase.LIVE || aiSpeaking || userSpeaking || awaitingTranscript) return null
        val last = turns.lastOrNull() ?: return null
        // Only the last turn qualifies, and only if it is a finished ZH2PT turn with text;
        // otherwise null is returned and nothing is sent.
        if (last.direction != Direction.ZH2PT || !last.done || last.original.isEmpty()) return null
        // Deleting both server items removes the exchange from the model's context, so a corrected
        // message is translated without the old one; a missing id simply skips that delete.
        last.userItemId?.let { sendJson(JSONObject().put("type", "conversation.item.delete").put("item_id", it)) }
        last.assistantItemId?.let { sendJson(JSONObject().put("type", "conversation.item.delete").put("item_id", it)) }
        // The local turn is removed whether or not ids were known, and the original text is
        // returned for editing.
        turns.removeAt(turns.lastIndex)
        return last.original
    }

    /**
     * Out-of-range indices are ignored, since the list may have changed since the index was handed
     * out.
     */
    fun setAnnotation(index: Int, ann: Annotation) {
        if (index in turns.indices) turns[index] = turns[index].copy(annotation = ann)
    }

    /**
     * Looks the turn up by id rather than index; turns without an annotation are left unchanged.
     */
    fun markReplyUsed(turnId: Long, replyIndex: Int) {
        val i = turns.indexOfFirst { it.id == turnId }
        if (i >= 0) turns[i].annotation?.let { turns[i] = turns[i].copy(annotation = it.copy(usedReplyIndex = replyIndex)) }
    }

    // ─── captura do áudio remoto ───

    private fun attachRemoteSinks() {
        // Called after connect, so a null connection means the session was already torn down.
        val pc = peerConnection ?: return
        runCatching {
            for (receiver in pc.receivers) {
                val t = receiver.track() as? AudioTrack ?: continue
                // add() returns false for a known id, so each track gets the sink once even when
                // this runs after onTrack or onAddTrack.
                if (sinkedTrackIds.add(t.id())) runCatching { t.addSink(remoteSink) }
            }
        }
    }

    /**
     * Starting a new capture discards any buffer not yet flushed by endCapture; the sink begins
     * writing into the new buffer on its next frame.
     */
    private fun beginCapture(turnIdx: Int) {
        synchronized(captureLock) {
            capturePcm = ByteArrayOutputStream()
            captureTurnIdx = turnIdx
        }
    }

    /**
     * Swaps the buffer out under the lock and invokes the callback outside it, so the audio thread
     * is never blocked by listener code. Called on output-buffer stop events, on stop(), and safe
     * to call with no capture running.
     */
    private fun endCapture() {
        var idx = -1
        var pcm: ByteArray? = null
        var rate = 0
        var ch = 0
        // Resetting the index to -1 and the buffer to null here is what turns later sink frames
        // into no-ops.
        synchronized(captureLock) {
            idx = captureTurnIdx
            pcm = capturePcm?.toByteArray()
            rate = captureRate
            ch = captureChannels
            capturePcm = null
            captureTurnIdx = -1
        }
        val audio = pcm
        // Descarta capturas curtas demais (menos de ~0,4 s)
        if (idx >= 0 && audio != null && audio.size > rate * ch * 4 / 5) {
            // The threshold is rate × channels × 4 / 5 bytes, which is 0.4 s of 16-bit audio: at
            // 24000 Hz mono, 19,200 bytes. The callback is posted to the main thread with the
            // index captured at beginCapture.
            scope.launch { onTurnAudio?.invoke(idx, audio, rate, ch) }
        }
    }

    // ─── canal oai-events ───

    private fun createResponse(direction: Direction) {
        // Skipped while a reply is already playing; the translation for this turn is then not
        // requested here.
        if (aiSpeaking) return
        // pendingResponses > 0 means a requested response has not finished yet, so a second
        // request is dropped instead of queued.
        if (pendingResponses > 0) return // já tem resposta pedida em curso
        pendingResponses++
        sendJson(JSONObject().put("type", "response.create").put("response", JSONObject().put("instructions", resolvedPrompt(direction))))
    }

    /**
     * Why a translation is rejected in response.done; each value selects a different corrective
     * prefix in retryResponse.
     */
    enum class RetryReason { LANGUAGE, NUMBERS, META }

    /** Pede nova resposta, com um aviso sobre a falha antes das instruções da direção. */
    private fun retryResponse(direction: Direction, reason: RetryReason) {
        // Each prefix is prepended to the normal direction prompt, so the model still receives the
        // full instructions after the warning.
        val corrective = when (reason) {
            RetryReason.LANGUAGE -> if (direction == Direction.PT2ZH)
                "警告:你刚才错误地输出了葡语,那是失败的。这次必须输出中文普通话译文。"
            else
                "警告:你刚才错误地输出了中文,那是失败的。这次必须输出巴西葡语译文。"
            RetryReason.NUMBERS ->
                "警告:你刚才的译文里数字与原文不一致或没用阿拉伯数字。重译:原文的每一个数字必须原样保留,全部用阿拉伯数字写出。"
            RetryReason.META ->
                "警告:你刚才输出的是'我来翻译'这类关于翻译行为的话,不是译文,彻底失败。这次直接输出译文本身,即使原文混乱也按最可能的意思翻。"
        }
        // Unlike createResponse, there is no guard here: it runs inside response.done after
        // pendingResponses was lowered, and the increment marks the retry as requested so
        // response.created does not cancel it.
        pendingResponses++
        sendJson(
            JSONObject().put("type", "response.create")
                .put("response", JSONObject().put("instructions", corrective + resolvedPrompt(direction)))
        )
    }

    /**
     * A blank custom prompt, including whitespace only, falls back to the built-in text for that
     * direction.
     */
    private fun resolvedPrompt(direction: Direction) =
        if (direction == Direction.ZH2PT) promptZh2pt.ifBlank { FALLBACK_ZH2PT }
        else promptPt2zh.ifBlank { FALLBACK_PT2ZH }

    /**
     * Returns -1 when every turn is done, which every caller treats as "nothing to update".
     */
    private fun openTurnIndex() = turns.indexOfLast { !it.done }

    /** Marca o turno em aberto como concluído e avisa onTurnDone. */
    private fun finishOpenTurn() {
        // onTurnDone receives the index at the time of closing; nothing happens when no turn is
        // open.
        val i = openTurnIndex(); if (i >= 0) { turns[i] = turns[i].copy(done = true); onTurnDone?.invoke(i) }
    }

    /**
     * Runs on the main thread, so turn updates and counters are never touched concurrently. Input
     * that is not valid JSON is ignored.
     */
    private fun handleEvent(raw: String) {
        val msg = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // Two spellings of the transcript event names are matched, so either form of the event
        // updates the turn.
        when (msg.optString("type")) {
            "response.audio_transcript.delta", "response.output_audio_transcript.delta" -> {
                // Só o primeiro item de saída da resposta entra no turno.
                if (firstOutputItemId != null && msg.optString("item_id") != firstOutputItemId) return
                // Deltas append to the open turn and the whole accumulated text is passed through
                // restoreAcronyms again, so a spelled acronym split across deltas is restored once
                // its last piece arrives.
                val i = openTurnIndex()
                // Deltas that arrive while no turn is open are dropped.
                if (i >= 0) turns[i] = turns[i].copy(translated = restoreAcronyms(turns[i].translated + msg.optString("delta")))
            }
            "response.output_audio_transcript.done", "response.audio_transcript.done" -> {
                // The final transcript replaces the streamed text, which corrects any gaps from
                // missed deltas; an empty transcript keeps what streamed in.
                val t = msg.optString("transcript")
                // Before any output item has been seen (null id), the transcript is accepted from
                // any item.
                if (t.isNotEmpty() && (firstOutputItemId == null || msg.optString("item_id") == firstOutputItemId)) {
                    val i = openTurnIndex(); if (i >= 0) turns[i] = turns[i].copy(translated = restoreAcronyms(t))
                }
            }
            "conversation.item.input_audio_transcription.completed" -> {
                // Number formats are normalized first: for example "1.700" becomes "1700" and
                // "1,7" becomes "1.7".
                val transcript = normalizeNumbers(msg.optString("transcript").trim())
                if (transcript.isEmpty()) return
                // The target is the newest turn without an original, which is the turn added by
                // endSpeaking; typed turns already have text and are skipped.
                val i = turns.indexOfLast { it.original.isEmpty() }
                if (i < 0) return
                val dir = turns[i].direction
                // Chinese numerals become digits only for ZH2PT, so numbersMismatch can compare
                // them with the Portuguese output.
                val stored = if (dir == Direction.ZH2PT) zhNumeralsToArabic(transcript) else transcript
                turns[i] = turns[i].copy(original = stored)
                if (dir == Direction.PT2ZH) onPtOriginal?.invoke(i, stored)
                // If the 4 s timeout already fired, the response was requested from the audio item
                // and only the displayed original is updated here.
                if (awaitingTranscript) {
                    awaitingTranscript = false; transcriptTimeout?.cancel()
                    // O item de áudio commitado é trocado por um item de texto com a transcrição.
                    val itemId = msg.optString("item_id")
                    // The committed audio item is deleted so the model sees the utterance only
                    // once, as the text item sent below.
                    if (itemId.isNotEmpty()) sendJson(JSONObject().put("type", "conversation.item.delete").put("item_id", itemId))
                    // The id recorded for the deleted audio item is cleared, so the next user
                    // item-created event can store the text item's id on this turn for
                    // recallLastZhTurn.
                    turns[i] = turns[i].copy(userItemId = null)
                    // Sends the transcript wrapped in the direction header from
                    // translationItemJson, then requests the reply.
                    sendJson(translationItemJson(dir, stored))
                    createResponse(dir)
                }
            }
            "conversation.item.created" -> {
                // capturamos o id do item para poder apagá-lo se o usuário corrigir
                val item = msg.optJSONObject("item") ?: return
                // Only user items are tracked; assistant item ids come from response.done instead.
                if (item.optString("role") != "user") return
                val itemId = item.optString("id")
                // Assigned to the newest turn lacking a user item id, which is the turn just
                // committed or typed.
                val i = turns.indexOfLast { it.userItemId == null }
                if (itemId.isNotEmpty() && i >= 0) turns[i] = turns[i].copy(userItemId = itemId)
            }
            "response.created" -> {
                // A response the client did not request, such as one created automatically by the
                // server, is cancelled at once and not attached to any turn.
                if (pendingResponses <= 0) { sendJson(JSONObject().put("type", "response.cancel")); return }
                // Resetting the first output id lets the next output_item.added event claim this
                // response's main item.
                firstOutputItemId = null
                aiSpeaking = true
                // Passes -1 when no turn is open; endCapture then skips the callback.
                beginCapture(openTurnIndex()) // grava o PCM remoto da resposta
            }
            "output_audio_buffer.stopped", "output_audio_buffer.cleared" -> endCapture()
            "response.output_item.added" -> {
                // The first output item of a response is the one whose transcript fills the turn.
                val itemId = msg.optJSONObject("item")?.optString("id")
                // Any later, different item makes the client cancel the response, so only one
                // spoken translation plays per turn.
                if (firstOutputItemId == null) firstOutputItemId = itemId
                else if (itemId != firstOutputItemId) sendJson(JSONObject().put("type", "response.cancel")) // item sobressalente: aborta
            }
            "response.done" -> {
                // This response.done belongs to a reply that sendText cancelled; it is consumed
                // here and neither validates nor closes the typed turn.
                if (cancelledResponses > 0) { cancelledResponses--; return }
                // Clamped at zero so an unmatched done event cannot push the counter negative and
                // block future requests.
                pendingResponses = (pendingResponses - 1).coerceAtLeast(0)
                // Only the first output item's id is stored; it is what recallLastZhTurn or a
                // retry deletes later.
                val outputId = msg.optJSONObject("response")?.optJSONArray("output")
                    ?.optJSONObject(0)?.optString("id")
                val i = openTurnIndex()
                if (i >= 0) {
                    turns[i] = turns[i].copy(assistantItemId = outputId)
                    val t = turns[i]
                    // Validation runs only on the first answer of a turn; a retried answer is
                    // accepted as it is, so a turn gets at most one retry.
                    if (!t.retried) {
                        // Valida a tradução uma única vez: idioma, frase sobre a tradução, números.
                        val badLanguage = wrongOutputLanguage(t)
                        // Checks are ordered and exclusive: language first, then talk about
                        // translating, then numbers, so the retry reason names the first failure
                        // found.
                        val meta = !badLanguage && metaResponse(t)
                        // Example: original "1700 个" checked against "mil e setecentos" finds no
                        // digits in the translation, so numbersMismatch returns false and no retry
                        // happens.
                        val numbers = !badLanguage && !meta && numbersMismatch(t)
                        if (badLanguage || meta || numbers) {
                            if (outputId != null) sendJson(
                                JSONObject().put("type", "conversation.item.delete").put("item_id", outputId)
                            )
                            // The rejected text is cleared and retried is set before asking again,
                            // and the server item is deleted above, so the bad answer does not
                            // stay in the model's context.
                            turns[i] = t.copy(translated = "", assistantItemId = null, retried = true)
                            // The turn stays open so the next response's transcript events write
                            // into it.
                            retryResponse(t.direction, if (badLanguage) RetryReason.LANGUAGE else if (meta) RetryReason.META else RetryReason.NUMBERS)
                            aiSpeaking = false
                            return // o turno não fecha: a nova resposta o reescreve
                        }
                    }
                }
                // Reached for accepted answers, for retried turns, and when no turn is open.
                finishOpenTurn()
                aiSpeaking = false
            }
            "error" -> {
                // A missing message falls back to a generic Chinese error text.
                val err = msg.optJSONObject("error")?.optString("message") ?: "翻译服务出错"
                // Means a cancel arrived after the response had already ended; only the speaking
                // flag is reset and no error is shown.
                if (err.contains("no active response", true)) { aiSpeaking = false; return }
                // Buffer de áudio vazio ou curto: o turno vazio some da lista, sem mostrar erro.
                if (err.contains("buffer too small", true) || err.contains("input_audio_buffer", true)) {
                    val i = openTurnIndex()
                    // Only a turn with neither original nor translation is removed, so a turn that
                    // already has text is never deleted by this error. The pending transcript wait
                    // is also dropped, so no translation is requested for it.
                    if (i >= 0 && turns[i].translated.isEmpty() && turns[i].original.isEmpty()) turns.removeAt(i)
                    transcriptTimeout?.cancel(); awaitingTranscript = false
                    aiSpeaking = false
                    return
                }
                errorText = err
            }
        }
    }

    // ─── áudio / nível ───

    // Lê o audioLevel da fonte local a cada 100 ms enquanto o usuário fala.
    private fun startLevelPolling() {
        // Any earlier polling loop is stopped, so only one loop writes micLevel.
        levelJob?.cancel()
        // The loop ends on its own once userSpeaking turns false, and the speaking-end paths also
        // cancel it directly.
        levelJob = scope.launch {
            while (userSpeaking) {
                // getStats answers asynchronously on a WebRTC thread. The highest audioLevel among
                // media-source entries is taken, which is 0 when none are reported.
                peerConnection?.getStats { report ->
                    var level = 0.0
                    for (s in report.statsMap.values) {
                        if (s.type == "media-source") (s.members["audioLevel"] as? Double)?.let { if (it > level) level = it }
                    }
                    // Hops back to the main thread because micLevel is Compose state.
                    scope.launch {
                        micLevel = level.toFloat()
                    }
                }
                // Requests are fired every 100 ms without waiting for earlier answers, so a late
                // answer can briefly overwrite a newer level.
                delay(100)
            }
            micLevel = 0f
        }
    }

    // ─── conexão / WebRTC ───

    private suspend fun connect(sessionToken: String) {
        // Routing is set before the audio device module is created, so capture and playback start
        // in communication mode on the speaker.
        setupAudioRouting()

        val opts = PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        // The factory must be initialized before any builder is used; this runs on every connect.
        PeerConnectionFactory.initialize(opts)
        // AEC/NS de hardware desligados
        val adm = JavaAudioDeviceModule.builder(context)
            .setAudioSource(MediaRecorder.AudioSource.MIC)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .createAudioDeviceModule()
        audioDeviceModule = adm
        // The factory is built on the custom module with hardware echo cancellation and noise
        // suppression turned off, so every track it creates uses that capture path.
        val f = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
        factory = f

        // Faixa local criada desativada; o push-to-talk a habilita.
        val audioSource = f.createAudioSource(MediaConstraints())
        localAudioSource = audioSource
        val track = f.createAudioTrack("mic0", audioSource)
        // Created muted and added to the connection up front, so push-to-talk only toggles
        // setEnabled and never renegotiates.
        track.setEnabled(false)
        localAudioTrack = track

        // No ICE servers are configured; candidates come only from local interfaces and the
        // server's answer.
        val rtcConfig = PeerConnection.RTCConfiguration(emptyList())
        // A null connection from the factory becomes an exception, which start() reports through
        // fail().
        val pc = f.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onSignalingChange(p0: PeerConnection.SignalingState?) {}
            // FAILED or DISCONNECTED ICE ends the whole session; there is no reconnection attempt.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED)
                    scope.launch { fail("连接已断开") }
            }
            // Remote tracks can be reported by either onTrack or onAddTrack; both go through
            // sinkedTrackIds so the sink is attached once per track id.
            override fun onTrack(transceiver: RtpTransceiver?) {
                (transceiver?.receiver?.track() as? AudioTrack)?.let { t ->
                    if (sinkedTrackIds.add(t.id())) runCatching { t.addSink(remoteSink) }
                }
            }
            override fun onAddStream(p0: MediaStream?) {}
            override fun onRemoveStream(p0: MediaStream?) {}
            override fun onDataChannel(p0: DataChannel?) {}
            override fun onIceCandidate(p0: IceCandidate?) {}
            override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
            override fun onIceConnectionReceivingChange(p0: Boolean) {}
            override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {}
            override fun onRenegotiationNeeded() {}
            // Mirrors onTrack, so whichever callback fires first attaches the sink.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                // faixas remotas novas também recebem o sink de captura
                val t = receiver?.track() as? AudioTrack ?: return
                if (sinkedTrackIds.add(t.id())) runCatching { t.addSink(remoteSink) }
            }
        }) ?: throw IllegalStateException("无法创建实时连接")
        peerConnection = pc

        // The mic track is added before the offer is created, so the offer includes an audio
        // section for it.
        pc.addTrack(track, listOf("stream0"))
        // The data channel must exist before createOffer so the offer carries a data section; the
        // server's events travel over it.
        val dc = pc.createDataChannel("oai-events", DataChannel.Init())
        dataChannel = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(amount: Long) {}
            override fun onStateChange() {}
            // Each message is copied out of the buffer here, on the WebRTC thread, as UTF-8 JSON
            // text, then handled on the main thread.
            override fun onMessage(buffer: DataChannel.Buffer?) {
                val buf = buffer ?: return
                val data = ByteArray(buf.data.remaining()); buf.data.get(data)
                val text = String(data, StandardCharsets.UTF_8)
                // Messages are launched onto Main in order of arrival.
                scope.launch { handleEvent(text) }
            }
        })

        // Standard offer and answer exchange: create the offer, apply it locally, POST its SDP,
        // then apply the returned SDP as the answer. A failure at any step is thrown to start().
        val offer = createOfferSuspend(pc)
        setLocalDescriptionSuspend(pc, offer)
        // The token goes only into the Authorization header of this POST.
        val answerSdp = postOfferGetAnswer(sessionToken, offer.description)
        setRemoteDescriptionSuspend(pc, SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
    }

    /**
     * Called once per connect; start() calls forceSpeaker again after going live, because routing
     * can change while the connection comes up.
     */
    private fun setupAudioRouting() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        forceSpeaker()
    }

    // Leva a saída de áudio para o alto-falante do aparelho.
    private fun forceSpeaker() {
        // From API 31 the speaker is picked through the communication-device API; if the list has
        // no built-in speaker, the older speakerphone flag is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            val speaker = devices.firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            if (speaker != null) audioManager.setCommunicationDevice(speaker)
            else @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = true
        } else {
            @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = true
        }
    }

    // Envia a oferta SDP e devolve a resposta SDP do servidor.
    private suspend fun postOfferGetAnswer(token: String, offerSdp: String): String =
        withContext(Dispatchers.IO) {
            // The request body is the raw offer SDP sent as application/sdp, and the response body
            // is returned unchanged as the answer SDP.
            val request = Request.Builder()
                .url(OPENAI_REALTIME_URL)
                .header("Authorization", "Bearer $token")
                .post(offerSdp.toRequestBody("application/sdp".toMediaType()))
                .build()
            // The body is read before the status check so the response is always consumed and
            // closed by use.
            http.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // Any non-2xx status throws with only the status code, which start() turns into a
                // FAILED phase.
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                body
            }
        }

    /**
     * Wraps the callback API as a suspend call: success resumes with the description, while
     * failure or a null description resumes with an exception.
     */
    private suspend fun createOfferSuspend(pc: PeerConnection): SessionDescription = suspendCancellableCoroutine { cont ->
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {
                if (desc != null) cont.resume(desc)
                else cont.resumeWithException(IllegalStateException("createOffer"))
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {
                cont.resumeWithException(IllegalStateException(error ?: "createOffer"))
            }
            override fun onSetFailure(error: String?) {}
        }, MediaConstraints())
    }

    /**
     * Resumes only on onSetSuccess or onSetFailure; the create callbacks do not apply to
     * setLocalDescription.
     */
    private suspend fun setLocalDescriptionSuspend(pc: PeerConnection, desc: SessionDescription) {
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {}
                override fun onSetSuccess() { cont.resume(Unit) }
                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) {
                    cont.resumeWithException(IllegalStateException(error ?: "setLocalDescription"))
                }
            }, desc)
        }
    }

    /**
     * Same pattern as the local case, used for the server's answer.
     */
    private suspend fun setRemoteDescriptionSuspend(pc: PeerConnection, desc: SessionDescription) {
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {}
                override fun onSetSuccess() { cont.resume(Unit) }
                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) {
                    cont.resumeWithException(IllegalStateException(error ?: "setRemoteDescription"))
                }
            }, desc)
        }
    }

    /**
     * Sent as a text frame (binary = false). With no channel, such as after stop(), the message is
     * dropped silently.
     */
    private fun sendJson(json: JSONObject) {
        val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
        dataChannel?.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
    }

    /**
     * Sets the message and FAILED before stop(), which keeps FAILED instead of switching to ENDED.
     */
    private fun fail(msg: String) { errorText = msg; phase = Phase.FAILED; stop() }

    /**
     * Text checks and converters used by handleEvent; the public ones are pure functions of their
     * inputs.
     */
    companion object {
        // Siglas soletradas na transcrição voltam à forma escrita
        private val ACRONYM_RESTORE = listOf(
            "i-pê-tê-u" to "IPTU", "i-pe-te-u" to "IPTU",
            "cê-pê-éfe" to "CPF", "ce-pe-efe" to "CPF", "cê-pê-efe" to "CPF",
            "cê-ene-pê-jota" to "CNPJ", "ce-ene-pe-jota" to "CNPJ",
            "cê-erre-ene-eme" to "CRNM", "ce-erre-ene-eme" to "CRNM",
            "erre-gê" to "RG", "erre-ge" to "RG",
        )

        /**
         * Replacements run in list order on the whole string without regard to case; for example
         * "cê-pê-éfe" becomes "CPF".
         */
        fun restoreAcronyms(s: String): String = ACRONYM_RESTORE.fold(s) { acc, (from, to) -> acc.replace(from, to, ignoreCase = true) }

        // "1.700"→"1700" (PT-BR mil) e "1,7"→"1.7" (decimal)
        private val PT_THOUSANDS = Regex("\\d{1,3}(?:\\.\\d{3})+(?!\\d)")
        /**
         * PT_THOUSANDS needs full three-digit groups and no digit after them, so "1.700.000"
         * becomes "1700000" while "1.7" is left for DECIMAL_COMMA to skip.
         */
        private val DECIMAL_COMMA = Regex("(\\d),(\\d)")
        /**
         * Thousands dots are removed before commas become dots, so "1.700,5" becomes "1700.5".
         */
        fun normalizeNumbers(s: String): String = s
            .replace(PT_THOUSANDS) { it.value.replace(".", "") }
            .replace(DECIMAL_COMMA, "$1.$2")

        // Preço colado à quantidade: "5块31双" → "5块3一双"
        private val GLUE_FIX = Regex("""(\d+)([块元])(\d)1(双|个|件|条|张|只|包|盒|瓶|袋|箱|板|支|台|部|辆|次|位|斤|米|杯|串|份)""")
        // Expressões de quantidade vaga que não viram algarismos
        private val ZH_IDIOM_PROTECT = listOf("一年半载", "十天半个月", "十天半月", "三五天", "三两天", "百八十", "千儿八百", "个把月", "个把星期", "三五个")
        /**
         * Converts only runs of numeral characters directly followed by a listed unit or counter
         * character, or by the currency word, so numerals in ordinary words stay as they are.
         */
        private val ZH_NUMERAL = Regex("""([一二三四五六七八九十百千万两零]+)(?=[双块个件条张只包打元毛角号年月日点米斤克折趟箱盒瓶袋位名台部辆]|雷亚尔)""")
        /**
         * Runs after conversion, when "晚一点" has already become "晚1点"; the lookahead leaves clock
         * times such as "3点钟" or "1点半" untouched.
         */
        private val DEGREE_FIX = Regex("""([晚早迟慢快多少贵宜大小远近长短高低轻重深浅松紧])1点(?!钟|半|[0-9]|多|左右)""")

        /**
         * Order matters: glued prices are split first, protected expressions are hidden, numerals
         * are converted, the hidden text is put back, and then false conversions of 一 are undone.
         */
        fun zhNumeralsToArabic(input: String): String {
            var s = GLUE_FIX.replace(input) { m ->
                "${m.groupValues[1]}${m.groupValues[2]}${m.groupValues[3]}一${m.groupValues[4]}"
            }
            // Expressões protegidas viram marcadores antes da conversão e voltam depois
            val hidden = LinkedHashMap<String, String>()
            // Each expression found is replaced by a marker built from its index, so ZH_NUMERAL
            // cannot reach the numerals inside it; LinkedHashMap restores them in the same order.
            ZH_IDIOM_PROTECT.forEachIndexed { i, idiom ->
                if (s.contains(idiom)) { val ph = "\uFFF0$i\uFFF1"; hidden[ph] = idiom; s = s.replace(idiom, ph) }
            }
            // When parseZhNumeral rejects a run, the original characters are kept.
            s = ZH_NUMERAL.replace(s) { m -> parseZhNumeral(m.groupValues[1])?.toString() ?: m.groupValues[1] }
            // Markers contain no numeral characters, so the conversion leaves them intact for this
            // restore.
            hidden.forEach { (ph, idiom) -> s = s.replace(ph, idiom) }
            // Example: "等一会儿" gives "等1会儿" after conversion because 会 is not a listed unit, which
            // these replacements turn back into the original wording.
            return s
                .replace(DEGREE_FIX, "$1一点") // "一点" de grau ("晚一点") não é número
                .replace("1点点", "一点点")
                .replace("1会儿", "一会儿")
                .replace("等1会", "等一会")
        }

        /**
         * Returns null for an empty run or any character outside the digit and unit maps. Units
         * below 万 add to the section, while 万 multiplies everything before it.
         */
        private fun parseZhNumeral(s: String): Long? {
            val d = mapOf('零' to 0L, '一' to 1L, '二' to 2L, '两' to 2L, '三' to 3L, '四' to 4L,
                '五' to 5L, '六' to 6L, '七' to 7L, '八' to 8L, '九' to 9L)
            val u = mapOf('十' to 10L, '百' to 100L, '千' to 1000L, '万' to 10000L)
            // section holds the value built so far, number the pending digit, and lastUnit the
            // most recent unit; sawZero marks an explicit 零.
            var section = 0L; var number = 0L; var lastUnit = 0L; var sawAny = false; var sawZero = false
            for (c in s) {
                when {
                    // 零 only clears the pending digit and sets sawZero, so "一千零五" gives 1000 + 5 =
                    // 1005 instead of 1500.
                    c == '零' -> { sawZero = true; number = 0 }
                    d.containsKey(c) -> number = d[c]!!
                    u.containsKey(c) -> {
                        lastUnit = u[c]!!
                        // For "三万五", 三 then 万 gives section 30000; the trailing 五 is then scaled
                        // by 10000/10 to 5000, for 35000.
                        if (lastUnit == 10000L) { // (seção + número) × 10000
                            if (number == 0L && section == 0L) number = 1
                            section = (section + number) * 10000
                        } else {
                            // A unit with no digit before it counts as one of that unit: "十二"
                            // gives 10 + 2 = 12.
                            if (number == 0L) number = 1
                            section += number * lastUnit
                        }
                        number = 0
                    }
                    else -> return null
                }
                sawAny = true
            }
            // With no 零 and a unit seen, a trailing digit takes the next lower place: "三千五" gives
            // 3000 + 5 × 100 = 3500.
            if (!sawAny) return null
            // Dígito final sem 零 após uma unidade vale a unidade seguinte abaixo: 三千五 → 3500
            return if (number > 0) section + (if (!sawZero && lastUnit >= 10) number * maxOf(1L, lastUnit / 10) else number)
            else section
        }

        // Inteiros com 2 ou mais algarismos (decimais ficam de fora)
        private fun significantIntegers(s: String): Set<String> =
            NUM_TOKEN.findAll(s).map { it.value }.filter { !it.contains(".") && it.length >= 2 }.toSet()

        // Tradução no idioma errado, pela proporção de ideogramas chineses
        fun wrongOutputLanguage(t: Turn): Boolean {
            // Judged on the trimmed translation as it stands when response.done arrives.
            val out = t.translated.trim()
            // Outputs shorter than 4 characters are never flagged, so short answers such as a
            // single word are accepted.
            if (out.length < 4) return false // curta demais para julgar
            val chars = out.filterNot(Char::isWhitespace); if (chars.isEmpty()) return false
            // The share of CJK Unified Ideographs among non-whitespace characters; for example 2
            // ideographs in 10 characters gives 0.2.
            val zhRatio = chars.count { it.code in 0x4E00..0x9FFF }.toDouble() / chars.length
            // PT2ZH output with under 15% ideographs, or ZH2PT output with over 30%, counts as the
            // wrong language; values between the two thresholds are accepted either way.
            return if (t.direction == Direction.PT2ZH) zhRatio < 0.15 else zhRatio > 0.30
        }

        /**
         * Matches integers and dot decimals; significantIntegers keeps only integers of two or
         * more digits, so single digits and decimals are never compared.
         */
        private val NUM_TOKEN = Regex("\\d+(?:\\.\\d+)?")
        /**
         * Captures "N mil" so a translation written in words as thousands can be matched against
         * an original in digits.
         */
        private val N_MIL = Regex("(\\d+)\\s*mil", RegexOption.IGNORE_CASE)

        // A tradução perdeu ou alterou algum número da fala original
        fun numbersMismatch(t: Turn): Boolean {
            // An empty side means there is nothing to compare yet, so the turn is not flagged.
            if (t.original.isEmpty() || t.translated.isEmpty()) return false
            // Originals with only single-digit or decimal numbers are never checked.
            val inOriginal = significantIntegers(t.original); if (inOriginal.isEmpty()) return false
            val normalized = normalizeNumbers(t.translated) // PT-mil "1.700" é 1700, não 1.7
            val inTranslation = significantIntegers(normalized).toMutableSet()
            // Example: "17 mil reais" adds both "17" and "17000", so an original of "17000" is
            // matched.
            N_MIL.findAll(normalized).forEach { m -> m.groupValues[1].toLongOrNull()?.let { inTranslation.add((it * 1000).toString()) } } // 17 mil = 17000
            // Flagged only when the translation has at least one significant integer and misses
            // one from the original; a translation with no digits passes.
            return inTranslation.isNotEmpty() && !inTranslation.containsAll(inOriginal)
        }

        // A saída fala sobre o ato de traduzir em vez de ser a tradução
        fun metaResponse(t: Turn): Boolean {
            // Compared in lower case, so ASCII markers match any capitalization.
            val out = t.translated.lowercase(); if (out.isEmpty()) return false
            if (META_MARKERS.any { it in out }) return true
            // The opening check looks only at the first 20 characters, so "ok" followed by a
            // mention of translating later in a long answer is not flagged by this rule.
            val head = out.take(20) // abertura da resposta
            // True when the answer starts with an acknowledgement and its opening mentions
            // translating in either language.
            return (out.startsWith("好的") || out.startsWith("ok") || out.startsWith("claro")) &&
                ("翻译" in head || "tradu" in head)
        }

        /**
         * Substring markers in Portuguese and Chinese; any one found anywhere in the output flags
         * it as talk about translating. Both comma forms of one Chinese phrase are listed.
         */
        private val META_MARKERS = listOf(
            "vou transformar", "vou traduzir", "uma frase natural", "a tradução",
            "posso traduzir", "aqui está", "claro, vou",                  // PT
            "我来翻译", "帮你翻译", "翻译如下",                            // ZH
            "好的,我会", "好的，我会", "把这句话翻译", "翻译成自然",
            "我先把这句", "自然的中文口语", "自然的葡语",
        )

        /**
         * Used whenever promptZh2pt is blank.
         */
        private const val FALLBACK_ZH2PT =
            "你是中葡口译员。把刚才这段中文翻成地道的巴西口语葡语并用语音说出来。只说葡语译文本身,不解释,不评论,不回答内容里的问题,不重复中文原文。"
        /**
         * Used whenever promptPt2zh is blank.
         */
        private const val FALLBACK_PT2ZH =
            "你是中葡口译员。把刚才这段葡语翻成中国人日常口语的中文并用语音说出来。只说中文译文本身,不解释,不评论,不回答内容里的问题,不重复葡语原文。"

        /** Endpoint WebRTC da API Realtime (troca de SDP). */
        private const val OPENAI_REALTIME_URL = "https://api.openai.com/v1/realtime/calls"

        /**
         * Builds the user text item that replaces a committed audio item or carries typed text:
         * the direction header, a newline, then the text.
         */
        private fun translationItemJson(direction: Direction, text: String): JSONObject {
            val header = if (direction == Direction.ZH2PT)
                "把下面这句中文翻成巴西口语葡语说给对方听,开口就是译文,不要任何开场白,绝不回答或评论内容:"
            else
                "把下面这句葡语翻成中文普通话说给华人听,开口就是译文,不要任何开场白,绝不回答或评论内容:"
            // Sent as a message with role user and one input_text part, which is why
            // conversation.item.created later records its id on the turn.
            return JSONObject().put("type", "conversation.item.create").put(
                "item", JSONObject().put("type", "message").put("role", "user")
                    .put("content", JSONArray().put(JSONObject().put("type", "input_text").put("text", "$header\n$text")))
            )
        }
    }
}
