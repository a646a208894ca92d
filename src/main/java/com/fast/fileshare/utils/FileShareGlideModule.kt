package com.fast.fileshare.utils

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import java.io.InputStream

/**
 * The app's Glide module: audio covers load through AudioCoverLoader. Glide's compiler makes
 * GlideApp from it.
 */
@GlideModule
class FileShareGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.prepend(AudioCoverModel::class.java, InputStream::class.java, AudioCoverLoader.Factory())
    }

    override fun isManifestParsingEnabled(): Boolean = false
}
