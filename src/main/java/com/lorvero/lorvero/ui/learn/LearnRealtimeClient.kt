/*
 * Runs one spoken tutoring session with a realtime model over WebRTC. connect sets the speaker as
 * the audio route and builds a peer connection with a muted microphone track and an event data
 * channel. It then swaps an SDP offer for an answer by an HTTP POST that carries a bearer token.
 * When the channel opens, a first reply is requested; after that, beginSpeaking and endSpeaking
 * gate the microphone push-to-talk style, and sendText adds typed turns. Incoming JSON events are
 * handled on the main scope, where they update Compose state and append turns to transcript, and
 * disconnect releases everything and may be called repeatedly.
 */
package com.lorvero.lorvero.ui.learn

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** 学（实时语音）客户端（WebRTC）：建连、麦克风推流、字幕与服务端事件处理。*/
class LearnRealtimeClient(private val context: Context) {

    /**
     * Written only inside scope.launch from the ICE observer, so Compose sees it change on the
     * main thread.
     */
    var connected by mutableStateOf(false); private set
    var aiSpeaking by mutableStateOf(false); private set
    var micLevel by mutableFloatStateOf(0f); private set
    /** 小老师当前句字幕（delta 累积，done 定稿） */
    var teacherCaption by mutableStateOf(""); private set
    var studentCaption by mutableStateOf(""); private set
    /**
     * Summary and rating taken from a finish_review function call; stays null until the model
     * makes that call.
     */
    var completedEvaluation by mutableStateOf<Pair<String, String>?>(null); private set
    var errorText by mutableStateOf<String?>(null); private set

    /**
     * Ordered user and assistant turns, filled by handleEvent and sendText; disconnect does not
     * clear it.
     */
    val transcript = mutableListOf<LearnService.RealtimeTurn>()

    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var dc: DataChannel? = null
    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * SupervisorJob keeps one failed launch, such as a bad event handler, from cancelling the
     * other launched coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Collects transcript deltas for the current assistant sentence; it is replaced with a fresh
     * builder on each done event.
     */
    private var teacherDeltaBuf = StringBuilder()

    /**
     * Suspends until the remote answer is applied; it throws if the peer connection cannot be
     * created, an SDP step fails, or the HTTP exchange fails. connected becomes true later, from
     * the ICE callback, not when this returns.
     */
    suspend fun connect(ephemeralToken: String) {
        setupAudioRouting()
        val egl = EglBase.create()
        eglBase = egl
        // The global WebRTC initialization has to run before the factory builder is used.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        val pcFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = pcFactory

        // The track starts disabled, so no microphone audio is sent until beginSpeaking enables
        // it.
        val track = pcFactory.createAudioSource(MediaConstraints()).let { source ->
            localAudioSource = source
            pcFactory.createAudioTrack("audio0", source).also {
                it.setEnabled(false)
                localAudioTrack = it
            }
        }

        val rtc = PeerConnection.RTCConfiguration(emptyList())
        val connection = pcFactory.createPeerConnection(rtc, object : PeerConnection.Observer {
            override fun onSignalingChange(p: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(p: PeerConnection.IceConnectionState?) {
                // Observer callbacks arrive off the main thread. CONNECTED and COMPLETED yield true;
                // every other state sets it false.
                scope.launch {
                    connected = p == PeerConnection.IceConnectionState.CONNECTED ||
                        p == PeerConnection.IceConnectionState.COMPLETED
                }
            }
            override fun onIceConnectionReceivingChange(p: Boolean) {}
            override fun onIceGatheringChange(p: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidate(p: IceCandidate?) {}
            override fun onIceCandidatesRemoved(p: Array<out IceCandidate>?) {}
            override fun onAddStream(p: MediaStream?) {}
            override fun onRemoveStream(p: MediaStream?) {}
            override fun onDataChannel(p: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onTrack(transceiver: RtpTransceiver?) {}
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
        }) ?: error("PeerConnection创建失败")
        pc = connection

        // 挂麦克风轨
        connection.addTrack(track, listOf("stream0"))

        // The channel is created before createOffer so that the offer includes the data channel
        // section and events can flow once ICE connects.
        dc = connection.createDataChannel("oai-events", DataChannel.Init()).also { ch ->
            ch.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(p: Long) {}
                override fun onStateChange() {
                    if (ch.state() == DataChannel.State.OPEN) {
                        // Each time the channel reaches OPEN, a greeting request is queued, and
                        // the model speaks first.
                        scope.launch { sendGreeting() }
                    }
                }
                override fun onMessage(buffer: DataChannel.Buffer?) {
                    val buf = buffer ?: return
                    // The remaining bytes are copied and decoded as UTF-8 on the callback thread,
                    // so only the String is passed to the main scope.
                    val bytes = ByteArray(buf.data.remaining()).also { buf.data.get(it) }
                    val text = String(bytes, Charsets.UTF_8)
                    scope.launch { handleEvent(text) }
                }
            })
        }

        // SDP 交换
        val offer = createOfferSuspend(connection)
        // The local description must be set before the offer is posted; the answer is applied only
        // after the server returns it.
        setLocalDescriptionSuspend(connection, offer)
        val answer = postOfferGetAnswer(ephemeralToken, offer.description)
        setRemoteDescriptionSuspend(
            connection,
            SessionDescription(SessionDescription.Type.ANSWER, answer),
        )
    }

    private fun setupAudioRouting() {
        // Communication mode is set first. On API 31 and later, the built-in speaker is picked
        // from the communication devices; if it is missing, or on older releases, speakerphone is
        // turned on.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val speaker = audioManager.availableCommunicationDevices
                .find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            if (speaker != null) {
                audioManager.setCommunicationDevice(speaker)
            } else {
                audioManager.isSpeakerphoneOn = true
            }
        } else {
            audioManager.isSpeakerphoneOn = true
        }
    }

    /**
     * Blocking OkHttp call on the IO dispatcher. A non-2xx status throws with the code in the
     * message, and a missing body throws too; the response body is returned as the answer SDP.
     */
    private suspend fun postOfferGetAnswer(ephemeralToken: String, offerSdp: String): String =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(OPENAI_REALTIME_URL)
                .post(offerSdp.toRequestBody("application/sdp".toMediaType()))
                .header("Authorization", "Bearer $ephemeralToken")
                .header("Content-Type", "application/sdp")
                .build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) error("连接失败(${r.code})")
                r.body?.string() ?: error("无应答")
            }
        }

    private suspend fun createOfferSuspend(pc: PeerConnection): SessionDescription =
        suspendCancellableCoroutine { cont ->
            pc.createOffer(object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {
                    // The empty lambda is the cancellation handler, so cancelling the caller does
                    // nothing extra to the pending WebRTC operation.
                    cont.resume(desc) {}
                }
                override fun onCreateFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }, MediaConstraints())
        }

    private suspend fun setLocalDescriptionSuspend(pc: PeerConnection, desc: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setLocalDescription(object : SdpObserver {
                override fun onSetSuccess() { cont.resume(Unit) {} }
                override fun onSetFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
                override fun onCreateSuccess(p: SessionDescription?) {}
                override fun onCreateFailure(error: String?) {}
            }, desc)
        }

    private suspend fun setRemoteDescriptionSuspend(pc: PeerConnection, desc: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() { cont.resume(Unit) {} }
                override fun onSetFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
                override fun onCreateSuccess(p: SessionDescription?) {}
                override fun onCreateFailure(error: String?) {}
            }, desc)
        }

    private fun sendJson(obj: JSONObject) {
        // Sent as a text frame (binary false). It does nothing when dc is null, for example before
        // connect or after disconnect.
        dc?.send(DataChannel.Buffer(ByteBuffer.wrap(obj.toString().toByteArray()), false))
    }

    private fun sendGreeting() {
        // 数据通道打开后触发首轮回复
        sendJson(JSONObject().put("type", "response.create"))
    }

    // ── 麦克风控制 ──

    /** 按住说话：开麦克风轨，清空学生字幕 */
    fun beginSpeaking() {
        localAudioTrack?.setEnabled(true)
        studentCaption = ""
    }

    /** 松手：关麦克风轨，commit 给模型，触发回复 */
    fun endSpeaking() {
        localAudioTrack?.setEnabled(false)
        // The commit comes before response.create so the audio just spoken is submitted as the
        // user turn that the reply answers.
        sendJson(JSONObject().put("type", "input_audio_buffer.commit"))
        sendJson(JSONObject().put("type", "response.create"))
    }

    /** 文字追问 */
    fun sendText(text: String) {
        sendJson(
            JSONObject()
                .put("type", "conversation.item.create")
                .put(
                    "item",
                    JSONObject()
                        .put("type", "message")
                        .put("role", "user")
                        .put("content", org.json.JSONArray().put(
                            JSONObject().put("type", "input_text").put("text", text)
                        ))
                )
        )
        sendJson(JSONObject().put("type", "response.create"))
        // Typed turns go into transcript at once; spoken turns are added only when their
        // transcription event arrives.
        transcript.add(LearnService.RealtimeTurn("user", text))
    }

    // ── 服务端事件处理 ──

    private fun handleEvent(raw: String) {
        // Malformed JSON is dropped silently, and event types not listed below fall through with
        // no effect.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (obj.optString("type")) {
            "response.output_audio_transcript.delta" -> {
                // Deltas "Hel" then "lo" set the caption to "Hel" and then "Hello"; the caption
                // keeps showing "Hello" after done until the next sentence's first delta replaces
                // it.
                teacherDeltaBuf.append(obj.optString("delta"))
                teacherCaption = teacherDeltaBuf.toString()
            }
            // 一句结束：记入对话记录，并检测收尾语
            "response.output_audio_transcript.done" -> {
                // Reads the accumulated caption rather than the event's own text; an empty
                // sentence is not recorded.
                val txt = teacherCaption
                if (txt.isNotEmpty()) transcript.add(
                    LearnService.RealtimeTurn("assistant", txt)
                )
                teacherDeltaBuf = StringBuilder()
                // Plain substring test against closingWords; handleEvent only ever sets the flag
                // to true.
                if (closingWords.any { txt.contains(it) }) suspectedClosing = true
            }
            "conversation.item.input_audio_transcription.completed" -> {
                // The caption is replaced, not appended, and a non-empty transcription is recorded
                // as a user turn.
                studentCaption = obj.optString("transcript")
                if (studentCaption.isNotEmpty()) transcript.add(
                    LearnService.RealtimeTurn("user", studentCaption)
                )
            }
            "response.created" -> aiSpeaking = true
            "response.done" -> aiSpeaking = false
            "response.function_call_arguments.done" -> {
                if (obj.optString("name") == "finish_review") {
                    // If the arguments are not valid JSON, completedEvaluation keeps its previous
                    // value, but the call output below is still sent.
                    runCatching {
                        val args = JSONObject(obj.optString("arguments"))
                        completedEvaluation = args.optString("summary") to args.optString("rating")
                    }
                    val callId = obj.optString("call_id")
                    // An empty JSON object is returned as the function result under the same
                    // call_id. No response.create follows it here.
                    if (callId.isNotEmpty()) {
                        sendJson(
                            JSONObject()
                                .put("type", "conversation.item.create")
                                .put(
                                    "item",
                                    JSONObject()
                                        .put("type", "function_call_output")
                                        .put("call_id", callId)
                                        .put("output", "{}")
                                )
                        )
                    }
                }
            }
            "error" -> {
                // If the error object or its message is missing, the fixed fallback text is used.
                val msg = (obj.optJSONObject("error")?.optString("message")) ?: "未知错误"
                // Errors whose message contains "no active response" are ignored; all others
                // replace errorText.
                if (!msg.contains("no active response")) errorText = msg
            }
        }
    }

    // ── 断连（幂等） ──

    /** 小老师说出收尾语时标记"疑似收口" */
    var suspectedClosing by mutableStateOf(false); private set
    /**
     * Farewell phrases checked against each finished assistant sentence.
     */
    private val closingWords = listOf("再见", "下次见", "下次再聊", "拜拜", "回头见", "今天就到这里", "今天就先到这里")

    fun disconnect() {
        // Each release step is wrapped in its own runCatching so that one failure does not skip
        // the rest. The channel is closed before the connection, the connection before the track
        // and source, and the factory and EGL context last.
        runCatching { dc?.unregisterObserver(); dc?.close(); dc?.dispose() }
        runCatching { pc?.close(); pc?.dispose() }
        runCatching { localAudioTrack?.dispose() }
        runCatching { localAudioSource?.dispose() }
        runCatching { factory?.dispose() }
        runCatching { eglBase?.release() }
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
        }
        // Nulling the fields makes a repeated call harmless, because every later safe call is
        // skipped.
        dc = null; pc = null; factory = null; eglBase = null; localAudioTrack = null; localAudioSource = null
        connected = false
    }

    companion object {
        private const val OPENAI_REALTIME_URL = "https://api.openai.com/v1/realtime/calls"
    }
}
