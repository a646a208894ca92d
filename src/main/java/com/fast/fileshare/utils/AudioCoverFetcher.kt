package com.fast.fileshare.utils

import android.media.MediaMetadataRetriever
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Reads the picture embedded in an audio file. A file without one fails the load, so the
 * placeholder stays.
 */
class AudioCoverFetcher(private val model: AudioCoverModel) : DataFetcher<InputStream> {
    private var stream: InputStream? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(model.mediaPath)
            val picture = retriever.embeddedPicture
            if (picture == null) {
                callback.onLoadFailed(FileNotFoundException("No cover in " + model.mediaPath))
            } else {
                stream = ByteArrayInputStream(picture)
                callback.onDataReady(stream)
            }
        } catch (e: Exception) {
            callback.onLoadFailed(e)
        } finally {
            retriever.release()
        }
    }

    override fun cleanup() {
        stream?.close()
    }

    override fun cancel() {}

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun getDataSource(): DataSource = DataSource.LOCAL
}
