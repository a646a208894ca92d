/*
 * Immutable record pairing a path with isSender, which is held as a String.
 */
package com.fast.fileshare.model

data class HistoryModel(
    val path: String,
    val isSender: String
)
