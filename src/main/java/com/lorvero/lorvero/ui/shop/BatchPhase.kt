/*
 * Lists the stages of a batch publish run as enum constants.
 */
package com.lorvero.lorvero.ui.shop

internal enum class BatchPhase { Setup, Generating, Review, Publishing }
