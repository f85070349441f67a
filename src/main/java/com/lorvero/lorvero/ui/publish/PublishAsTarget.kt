package com.lorvero.lorvero.ui.publish

/**
 * Its id is what OperatorPublishStore.currentTargetId returns; the avatar may be absent.
 */
data class PublishAsTarget(val id: Int, val nickname: String, val avatarUrl: String?)
