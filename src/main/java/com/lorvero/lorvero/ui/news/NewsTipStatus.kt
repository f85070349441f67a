/*
 * Bundles an accepted-agreement flag, an optional payout and a list of tips.
 */
package com.lorvero.lorvero.ui.news

data class NewsTipStatus(
    val agreementAccepted: Boolean,
    val payout: NewsPayout?,
    val tips: List<NewsTip>,
)
