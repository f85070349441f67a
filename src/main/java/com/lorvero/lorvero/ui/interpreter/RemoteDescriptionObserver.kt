/*
 * Turns the setRemoteDescription callback into a coroutine resume. Success resumes with Unit, and
 * failure throws IllegalStateException holding the error text. The create callbacks stay empty.
 */
package com.lorvero.lorvero.ui.interpreter

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** 一个挂起的 remoteDescription 设置观察者:成功/失败时恢复对应的挂起协程。 */
class RemoteDescriptionObserver(
    private val cont: CancellableContinuation<Unit>,
) : SdpObserver {
    override fun onSetSuccess() {
        // The empty cancellation handler ignores success that arrives after cancellation.
        cont.resume(Unit) {}; }
    override fun onSetFailure(error: String?) {
        cont.resumeWith(Result.failure(IllegalStateException(error)))
    }
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onCreateFailure(error: String?) {}
}
