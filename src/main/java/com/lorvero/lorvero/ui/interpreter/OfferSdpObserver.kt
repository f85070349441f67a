/*
 * Turns the createOffer callback into a coroutine resume. The created SessionDescription is
 * returned, and a create failure throws IllegalStateException with the error text. The set
 * callbacks are unused.
 */
package com.lorvero.lorvero.ui.interpreter

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** 一个挂起的 offer SDP 创建观察者:成功/失败时恢复对应的挂起协程。 */
class OfferSdpObserver(
    private val cont: CancellableContinuation<SessionDescription>,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {
        // The empty cancellation handler discards the description if the caller was cancelled.
        cont.resume(desc) {}; }
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {
        cont.resumeWith(Result.failure(IllegalStateException(error)))
    }
    override fun onSetFailure(error: String?) {}
}
