package com.lorvero.lorvero.ui.channel

/** Which card layout a channel renders. */
enum class CardStyle { Job, Cover, Waterfall }
