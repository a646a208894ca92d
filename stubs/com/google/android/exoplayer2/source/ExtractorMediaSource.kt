// Stand-in for ExoPlayer 2.12's ExtractorMediaSource.Factory, which the served ExoPlayer 2.14.2
// no longer has. It hands on to ProgressiveMediaSource, which does the real reading.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.upstream.DataSource

class ExtractorMediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        private var extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()

        fun setExtractorsFactory(extractorsFactory: ExtractorsFactory): Factory {
            this.extractorsFactory = extractorsFactory
            return this
        }

        /**
         * Returns a ProgressiveMediaSource, not an ExtractorMediaSource as the library's factory
         * does, so casts to that type fail.
         */
        fun createMediaSource(uri: Uri): MediaSource {
            return ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(uri))
        }
    }
}
