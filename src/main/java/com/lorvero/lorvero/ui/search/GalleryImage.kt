/*
 * Pairs an image's Uri with a flag marking it as a screenshot.
 */
package com.lorvero.lorvero.ui.search

import android.net.Uri

internal data class GalleryImage(val uri: Uri, val isScreenshot: Boolean)
