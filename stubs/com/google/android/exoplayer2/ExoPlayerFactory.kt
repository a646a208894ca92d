// Stand-in for ExoPlayer 2.12's ExoPlayerFactory, which the served ExoPlayer 2.14.2 no longer has.
// It hands on to SimpleExoPlayer.Builder, which does the real playing.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.trackselection.TrackSelector

object ExoPlayerFactory {
    fun newSimpleInstance(
        context: Context,
        renderersFactory: RenderersFactory,
        trackSelector: TrackSelector
    ): SimpleExoPlayer {
        return SimpleExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .build()
    }
}
