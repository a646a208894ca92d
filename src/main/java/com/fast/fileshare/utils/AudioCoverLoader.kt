/*
 * A Glide model loader that turns an AudioCoverModel into an InputStream load by handing it to
 * AudioCoverFetcher. The load is keyed on the model itself, so Glide's cache matches entries
 * through the model's equals and hashCode.
 */
package com.fast.fileshare.utils

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.InputStream

/**
 * 用于处理媒体的一个 [com.bumptech.glide.load.model.ModelLoader]
 */
class AudioCoverLoader : ModelLoader<AudioCoverModel, InputStream> {

    override fun buildLoadData(
        model: AudioCoverModel,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        return ModelLoader.LoadData(ObjectKey(model), AudioCoverFetcher(model))
    }

    /**
     * Accepts every model, without filtering by path.
     */
    override fun handles(model: AudioCoverModel): Boolean {
        return true
    }

    /**
     * 创建 AudioCoverLoader
     */
    class Factory : ModelLoaderFactory<AudioCoverModel, InputStream> {
        /**
         * The loader holds no state, so each build returns a new one and teardown has nothing to
         * release.
         */
        override fun build(multiFactory: MultiModelLoaderFactory): AudioCoverLoader {
            return AudioCoverLoader()
        }

        override fun teardown() {
        }
    }
}
