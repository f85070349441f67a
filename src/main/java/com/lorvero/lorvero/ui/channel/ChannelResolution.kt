/*
 * Pairs a resolved ChannelConfig with the parameters SceneChannelScreen receives.
 */
package com.lorvero.lorvero.ui.channel

data class ChannelResolution(
    val config: ChannelConfig,
    val params: Map<String, String>,
)
