/*
 * Binds a list of FileDetails to RecyclerView rows. Each row shows the name, a size in KB or MB, a
 * thumbnail or icon picked from the extension, and a checkbox kept in step with the shared
 * SelectedItems map, keyed by path. Tapping a video, image or PDF row opens a preview Dialog.
 * Video rows share one ExoPlayer and one dialog field held by the adapter: initializePlayer
 * prepares the file, the player's listener shows the dialog once playback is ready, and dismissal
 * or a playback error releases the player.
 */
package com.fast.fileshare.adapter

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.fast.fileshare.R
import com.fast.fileshare.model.FileDetails
import com.fast.fileshare.model.FolderDetails
import com.fast.fileshare.utils.AudioCoverModel
import com.fast.fileshare.utils.GlideApp
import com.fast.fileshare.utils.SelectedItems
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import kotlinx.android.synthetic.main.dialog_pdf.view.pdfView
import kotlinx.android.synthetic.main.dialog_video.view.pvExoPlayer
import kotlinx.android.synthetic.main.item_file.view.*
import java.io.File

class FileAdapter(
    var context: Context,
    var list: ArrayList<FileDetails>
) : RecyclerView.Adapter<FileViewHolder>() {

    /**
     * Reassigned on every video click and read later by the player listener, so the listener shows
     * whichever video dialog was built last.
     */
    lateinit var dialog: Dialog
    /**
     * One player is shared by all rows. It is null until the first video click and set back to
     * null by releasePlayer, which lets initializePlayer build a fresh one next time.
     */
    var exoPlayer: ExoPlayer? = null
    var bytesInMb = 1048576.0
    /**
     * Taken once from the constructor's context and reused for every APK row.
     */
    val pm: PackageManager = context.packageManager

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        return FileViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false)
        )
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {

        // A recycled row must not keep the click action of the file it showed before
        holder.itemView.container.setOnClickListener(null)

        holder.itemView.songName.text = list[position].getName()
        // MB is the default. Example: 5,242,880 bytes is 5120 KB, which is not below 1024, so the
        // text stays "5.00 MB". String.format uses the default locale, so the decimal separator
        // can differ between devices.
        holder.itemView.size.text =
            String.format("%.2f", list[position].getSize().toLong() / bytesInMb) + " MB"
        // Files under 1 MB show in KB instead. Example: 500,000 bytes / 1024 = 488.28, which is
        // below 1024, so the text becomes "488.28 KB".
        if (list[position].getSize().toLong() / 1024.0 < 1024)
            holder.itemView.size.text =
                String.format("%.2f", list[position].getSize().toLong() / 1024.0) + " KB"

        // These are substring tests, and the checks run in the order audio, video, image, archive,
        // PDF, APK, so an extension that holds several of these strings takes the first branch
        // that matches. Audio rows get no click listener, so because of the reset above, tapping
        // them does nothing.
        if (
            list[position].getExtension().contains("mp3") ||
            list[position].getExtension().contains("wav") ||
            list[position].getExtension().contains("aax") ||
            list[position].getExtension().contains("awb") ||
            list[position].getExtension().contains("m4a") ||
            list[position].getExtension().contains("oga") ||
            list[position].getExtension().contains("wma") ||
            list[position].getExtension().contains("ogg")
        ) {

            // The request goes through GlideApp with an AudioCoverModel built from the path. The
            // music placeholder stays visible while loading.
            GlideApp.with(holder.itemView.context)
                .load(AudioCoverModel(list[position].path))
                .placeholder(R.drawable.ic_music_green)
                .into(holder.itemView.imageView)

        } else {
            if (
                list[position].getExtension().contains("mp4") ||
                list[position].getExtension().contains("mov") ||
                list[position].getExtension().contains("wmv") ||
                list[position].getExtension().contains("flv") ||
                list[position].getExtension().contains("avi") ||
                list[position].getExtension().contains("avchd") ||
                list[position].getExtension().contains("webm") ||
                list[position].getExtension().contains("mkv")
            ) {
                // Glide is asked for a Bitmap straight from the video's path to use as the
                // thumbnail, with the movie icon as placeholder.
                GlideApp.with(holder.itemView.context)
                    .asBitmap()
                    .load(list[position].path)
                    .placeholder(R.drawable.ic_movie)
                    .into(holder.itemView.imageView)
                // The click only builds the dialog and starts the player. The dialog is shown from
                // the player listener once the file reaches STATE_READY.
                holder.itemView.container.setOnClickListener {
                    val view =
                        LayoutInflater.from(holder.itemView.context).inflate(R.layout.dialog_video, null)
                    dialog = Dialog(holder.itemView.context)
                    dialog.setContentView(view)
                    // This is called before the dismiss listener is set. A dialog that never
                    // becomes ready is never shown, so it is never dismissed and this listener
                    // never runs for it.
                    initializePlayer(view, holder.itemView.context, File(list[position].path))

                    // Dismissing the preview releases the shared player and nulls it, so the next
                    // video click builds a new one.
                    dialog.setOnDismissListener {
                        releasePlayer()
                    }
                }
            } else {
                when {
                    list[position].getExtension().contains("jpg") ||
                            list[position].getExtension().contains("jpeg") ||
                            list[position].getExtension().contains("bmp") ||
                            list[position].getExtension().contains("png") ||
                            list[position].getExtension().contains("svg") ||
                            list[position].getExtension().contains("gif") ||
                            list[position].getExtension().contains("raw")
                    -> {
                        // The image is decoded in ARGB_8888 and sized to 500 px through override,
                        // which keeps large photos from loading at full size into a small row.
                        Glide.with(holder.itemView.context)
                            .load(Uri.fromFile(File(list[position].path)))
                            .apply(
                                RequestOptions()
                                    .format(DecodeFormat.PREFER_ARGB_8888)
                                    .override(500)
                            )
                            .into(holder.itemView.imageView)

                        // Unlike the video path, this dialog is built and shown at once, and it
                        // holds no shared state that would need releasing.
                        holder.itemView.container.setOnClickListener {
                            val view = LayoutInflater.from(holder.itemView.context)
                                .inflate(R.layout.dialog_image, null)
                            Dialog(holder.itemView.context).apply {
                                // The full preview sets the image URI directly on the dialog's own
                                // imageView, without Glide.
                                view.imageView.setImageURI(
                                    Uri.fromFile(File(list[position].path))
                                )
                                setContentView(view)
                            }.show()
                        }
                    }
                    list[position].getExtension().contains("zip") ||
                            list[position].getExtension().contains("7z") ||
                            list[position].getExtension().contains("rar") ||
                            list[position].getExtension().contains("tar.gz")
                    -> Glide.with(holder.itemView.context)
                        .load(R.drawable.ic_archive)
                        .into(holder.itemView.imageView)

                    // Archives above get only a fixed icon and no click action. PDFs also open a
                    // viewer dialog.
                    list[position].getExtension().contains("pdf") -> {
                        Glide.with(holder.itemView.context)
                            .load(R.drawable.ic_pdf_file_icon)
                            .into(holder.itemView.imageView)

                        holder.itemView.container.setOnClickListener {
                            Dialog(holder.itemView.context).apply {
                                LayoutInflater.from(holder.itemView.context)
                                    .inflate(R.layout.dialog_pdf, null).apply {
                                        // The PDF is read from filePath() rather than path, and
                                        // the view is made the dialog's content before show() is
                                        // called.
                                        pdfView.fromFile(File(list[position].filePath())).load()
                                        setContentView(this)
                                    }
                                show()
                            }
                        }
                    }

                    list[position].getExtension().contains("apk") -> {
                        // The archive is parsed once for this check and again for the icon; the
                        // icon is loaded only when parsing gives a non-null result, and read from
                        // the archive itself. Otherwise the plain app icon is shown.
                        if (pm.getPackageArchiveInfo(list[position].path, 0) != null) {
                            Glide.with(holder.itemView.context)
                                .load(
                                    pm.getPackageArchiveInfo(list[position].path, 0)!!
                                        .applicationInfo.apply {
                                            sourceDir = list[position].path
                                            publicSourceDir = list[position].path
                                        }.loadIcon(pm)
                                )
                                .placeholder(R.drawable.ic_android)
                                .into(holder.itemView.imageView)
                        } else Glide.with(holder.itemView.context).load(R.drawable.ic_android)
                            .into(holder.itemView.imageView)
                    }
                    else -> Glide.with(holder.itemView.context)
                        .load(R.drawable.ic_file)
                        .into(holder.itemView.imageView)
                }
            }
        }

        // Detach the previous row's listener so restoring the state does not change its selection
        holder.itemView.checked.setOnCheckedChangeListener(null)
        // The checkbox state is restored from whether the path is a key in SelectedItems.map. This
        // is done while no listener is attached.
        holder.itemView.checked.isChecked =
            SelectedItems.map.containsKey(list[position].path)
        holder.itemView.checked.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // The stored FolderDetails keeps the File and a snapshot of whatever the row's
                // imageView shows at that moment. That is the placeholder if the thumbnail has not
                // finished loading.
                SelectedItems.addItem(
                    list[position].path,
                    FolderDetails().apply {
                        file = File(list[position].path)
                        iconBitmap = holder.itemView.imageView.drawToBitmap()
                    }
                )
                // Setting the same value inside its own listener does not fire the listener again,
                // because a CompoundButton notifies only when the checked state actually changes.
                holder.itemView.checked.isChecked = true
            } else {
                holder.itemView.checked.isChecked = false
                SelectedItems.removeItem(list[position].path)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The player is created, attached to the dialog's PlayerView, set to play when ready and
     * seeked to the start only when none exists. Every call then builds a new media source for the
     * file and adds a new listener.
     */
    private fun initializePlayer(view: View, context: Context, file: File) {
        if (exoPlayer == null) {
            exoPlayer = ExoPlayerFactory.newSimpleInstance(
                context,
                DefaultRenderersFactory(context),
                DefaultTrackSelector()
            )
            view.pvExoPlayer.player = exoPlayer
            exoPlayer!!.playWhenReady = true
            exoPlayer!!.seekTo(0, 0)
        }
        // The user agent goes to DefaultDataSourceFactory. For a file Uri the data is read from
        // local storage.
        val userAgent = Util.getUserAgent(context, "ExoPlayerInfo")
        val source = ExtractorMediaSource.Factory(
            DefaultDataSourceFactory(
                context,
                userAgent
            )
        )
            .setExtractorsFactory(DefaultExtractorsFactory())
            .createMediaSource(Uri.fromFile(file))
        // prepare is called with resetPosition true and resetState false, so playback starts from
        // the beginning of this file.
        exoPlayer!!.prepare(source, true, false)

        exoPlayer!!.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Because playWhenReady was set to true, playback starts at the same time as the
                // dialog is shown.
                if (playbackState == Player.STATE_READY) {
                    super.onPlaybackStateChanged(playbackState)
                    dialog.show()
                }
            }

            // A file that can't be played never gets ready, so its dialog never shows to be
            // dismissed: the player is released here, and the next click builds one for its dialog.
            override fun onPlayerError(error: ExoPlaybackException) {
                releasePlayer()
            }
        })
    }

    /**
     * The null check lets both the dismiss path and the error path call this without releasing the
     * player twice.
     */
    private fun releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer!!.release()
            exoPlayer = null
        }
    }
}
