package com.lorvero.lorvero.ui.shop

import android.net.Uri

/** One entry in the batch publish queue. */
internal data class BatchItem(
    val uid: Long,
    val uri: Uri,
    val imageKey: String? = null,
    val extraUris: List<Uri> = emptyList(),
    val fields: ShopManageApi.PublishFields = ShopManageApi.PublishFields(priceMode = "contact"),
    val aiError: String? = null,
    val publishError: String? = null,
)
