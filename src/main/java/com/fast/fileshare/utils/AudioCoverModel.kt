/*
 * Wraps a media path as a Glide cache key whose equality and hash depend only on that path.
 */
package com.fast.fileshare.utils

import kotlin.math.abs

/**
 * 用于保存媒体Path的一个模型
 */
class AudioCoverModel(var mediaPath: String) {
    override fun hashCode(): Int {
        // Adds the path's byte length in the default charset to the string hash, so two equal
        // paths always produce equal hashes.
        return abs(mediaPath.toByteArray().size + mediaPath.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other == null || javaClass != other.javaClass) {
            false
        } else {
            val model = other as AudioCoverModel
            try {
                // An exception while comparing counts as not equal.
                model.mediaPath == mediaPath && model.mediaPath.toByteArray().size == mediaPath.toByteArray().size
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }
}
