/*
 * Lists a folder's entries as RecyclerView rows, each with an icon chosen from its file name, the
 * name, a size in megabytes and a checkbox. Tapping a row hands audio to another app, plays video
 * in a dialog, shows images and PDFs in dialogs, or passes a folder to the itemClick callback.
 * Checkbox taps add or remove paths in the shared SelectedItems map, and every bind reads that map
 * back to set the checkbox. The video path uses the shared dialog and exoPlayer fields. A tap
 * builds the dialog, then initializePlayer prepares the media. The player's listener shows the
 * dialog once playback is ready, and dismissing the dialog or a playback error releases the
 * player.
 */
package com.fast.fileshare.adapter

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.fast.fileshare.R
import com.fast.fileshare.callback.OnItemClick
import com.fast.fileshare.model.FolderDetails
import com.fast.fileshare.utils.AudioCoverModel
import com.fast.fileshare.utils.GlideApp
import com.fast.fileshare.utils.SelectedItems
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.util.LinkedList
import java.util.Queue

/**
 * Binds each File in list to one row; rows are bound by index, so list must be replaced as a whole
 * array.
 */
class FileManagerAdapter(
    context: Context,
    var list: Array<File>,
    var itemClick: OnItemClick<File>,
    val enableClick: Boolean
) :
    RecyclerView.Adapter<FileManagerViewHolder>() {

    /**
     * Holds the most recently built video dialog, so the player listener can show it later. It is
     * assigned before initializePlayer is called, which keeps the lateinit from being read unset
     * on that path.
     */
    lateinit var dialog: Dialog
    /**
     * Used only for APK rows, to read package info and the icon straight from an archive file.
     */
    val pm: PackageManager
    /**
     * At most one player exists at a time; null means none is held, and releasePlayer restores
     * that state.
     */
    var exoPlayer: ExoPlayer? = null

    init {
        pm = context.packageManager
    }

    /**
     * 1,048,576 bytes per MB; for example 1,572,864 bytes / bytesInMb = 1.5, shown as "1.50 MB".
     */
    var bytesInMb = (1024 * 1024).toDouble()

    /**
     * The row is inflated without attaching it to parent, because RecyclerView adds it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileManagerViewHolder {
        return FileManagerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_file_adapter, parent, false)
        )
    }

    /**
     * Every entry of the array gets a row, with no filtering.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FileManagerViewHolder, position: Int) {
        // A recycled row must not keep the click action of the file it showed before
        holder.itemView.findViewById<ConstraintLayout>(R.id.item_container).setOnClickListener(null)
        // Types are matched with contains, so the extension can sit anywhere in the name:
        // "song.mp3.txt" takes the audio branch. The branches are tried in order, and isDirectory
        // is only checked after them. A folder whose name contains one of these extensions is
        // handled as that type.
        var fileName = list[position].name
        if (fileName.contains(".mp3") ||
            fileName.contains(".wav") ||
            fileName.contains(".aax") ||
            fileName.contains(".awb") ||
            fileName.contains(".m4a") ||
            fileName.contains(".oga") ||
            fileName.contains(".wma") ||
            fileName.contains(".ogg")
        ) {
            // The image comes from an AudioCoverModel for the file's path; ic_music is shown while
            // it loads.
            GlideApp.with(holder.itemView.context)
                .load(
                    AudioCoverModel(list[position].absolutePath)
                )
                .placeholder(R.drawable.ic_music)
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
            holder.itemView.findViewById<ConstraintLayout>(R.id.item_container).setOnClickListener {
                // position is captured when the row is bound, so the click opens the file this row
                // was bound to.
                val path = list[position].absolutePath
                val intent = Intent(Intent.ACTION_VIEW)
                // The player is another app, so it is given a content URI it may read.
                intent.setDataAndType(FileProvider.getUriForFile(holder.itemView.context,
                    holder.itemView.context.packageName + ".provider", File(path)), "audio/*")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    holder.itemView.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(holder.itemView.context, "No application found that can play audio",
                        Toast.LENGTH_SHORT).show()
                }
            }
        } else if (fileName.contains(".mp4") ||
            fileName.contains(".mov") ||
            fileName.contains(".wmv") ||
            fileName.contains(".flv") ||
            fileName.contains(".avi") ||
            fileName.contains(".avchd") ||
            fileName.contains(".webm") ||
            fileName.contains(".mkv")
        ) {
            // The file URI is handed to Glide, which decodes a still frame from the video for the
            // icon; ic_music is the placeholder.
            GlideApp.with(holder.itemView.context)
                .load(
                    Uri.fromFile(File(list[position].absolutePath))
                )
                .placeholder(R.drawable.ic_music)
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
            holder.itemView.findViewById<ConstraintLayout>(R.id.item_container)
                .setOnClickListener {
                    // Inflated with a null parent because the view only lives inside the dialog.
                    val view = LayoutInflater.from(holder.itemView.context)
                        .inflate(R.layout.dialog_video, null)
                    // Stored in the field rather than a local, because the player listener shows
                    // it from outside this lambda.
                    dialog = Dialog(holder.itemView.context)
                    dialog.setContentView(view)
                    // The dialog is not shown here; it appears from the player's STATE_READY
                    // callback.
                    initializePlayer(
                        view,
                        holder.itemView.context,
                        File(list[position].absolutePath)
                    )
                    // Dismissing the dialog releases the player; so does a file that can't be played.
                    dialog.setOnDismissListener {
                        releasePlayer()
                    }
                }
        } else if (fileName.contains(".jpg") ||
            fileName.contains(".jpeg") ||
            fileName.contains(".bmp") ||
            fileName.contains(".png") ||
            fileName.contains(".svg") ||
            fileName.contains(".gif") ||
            fileName.contains(".raw")
        ) {
            // override(500) caps the decoded thumbnail size, and ARGB_8888 keeps full color
            // instead of a lower-memory format.
            val file = File(list[position].absolutePath)
            Glide.with(holder.itemView.context).load(Uri.fromFile(file))
                .apply(
                    RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
                        .override(500)
                )
                .into(
                    holder.itemView.findViewById<AppCompatImageView>(R.id.icon)
                )
            holder.itemView.findViewById<ConstraintLayout>(R.id.item_container).setOnClickListener {
                // A local dialog, separate from the field; image dialogs are never shown or
                // released by the player code.
                val dialog = Dialog(holder.itemView.context)
                val view = LayoutInflater.from(holder.itemView.context)
                    .inflate(R.layout.dialog_image, null)
                // setImageURI loads the full image into the dialog's view, not the 500-pixel
                // thumbnail used for the row.
                view.findViewById<ImageView>(R.id.imageView).setImageURI(Uri.fromFile(file))
                dialog.setContentView(view)
                dialog.show()
            }
        } else if (fileName.contains(".zip")) {
            // Archive rows (.zip, .7z, .rar, .tar.gz) get only an icon. The listener was cleared
            // at the top of the bind, so tapping them does nothing.
            Glide.with(holder.itemView.context)
                .load(
                    R.drawable.ic_archive
                ).into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
        } else if (fileName.contains(".7z")) {
            Glide.with(holder.itemView.context)
                .load(
                    R.drawable.ic_archive
                ).into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
        } else if (fileName.contains(".rar")) {
            Glide.with(holder.itemView.context)
                .load(
                    R.drawable.ic_archive
                ).into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
        } else if (fileName.contains(".tar.gz")) {
            Glide.with(holder.itemView.context)
                .load(
                    R.drawable.ic_archive
                ).into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
        } else if (fileName.contains(".pdf")) {
            // PDF rows show a fixed icon; the document is only read when the row is tapped.
            Glide.with(holder.itemView.context)
                .load(
                    R.drawable.ic_pdf_file_icon
                ).into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
            holder.itemView.findViewById<ConstraintLayout>(R.id.item_container)
                .setOnClickListener {
                    val dialog = Dialog(holder.itemView.context)
                    val view = LayoutInflater.from(holder.itemView.context)
                        .inflate(R.layout.dialog_pdf, null)
                    val pdfView: PDFView = view.findViewById(R.id.pdfView)
                    // PDFView reads and renders the file itself; the dialog is shown straight
                    // after load is called.
                    pdfView.fromFile(File(list[position].absolutePath)).load()
                    dialog.setContentView(view)
                    dialog.show()
                }
        } else if (list[position].isDirectory) {
            Glide.with(holder.itemView.context)
                .load(
                    R.drawable.ic_folder
                ).into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
            holder.itemView.findViewById<ConstraintLayout>(R.id.item_container)
                .setOnClickListener {
                    itemClick.onClick(
                        list[position]
                    )
                }
        } else {
            fileName = list[position].name
            // APK detection also uses contains, so any name containing ".apk" lands here.
            if (fileName.contains(".apk")) {
                // getPackageArchiveInfo returns null for an archive it cannot parse. In that case
                // the plain app icon is shown.
                if (pm.getPackageArchiveInfo(
                        list[position].absolutePath,
                        0
                    ) != null
                ) {
                    // Both paths point at the archive, so the icon is read from the file.
                    Glide.with(holder.itemView.context)
                        .load(
                            pm.getPackageArchiveInfo(
                                list[position].absolutePath,
                                0
                            )!!.applicationInfo.apply {
                                // getPackageArchiveInfo leaves these unset for an archive that
                                // isn't installed, so loadIcon is given the archive's own path to
                                // resolve resources from.
                                sourceDir = list[position].absolutePath
                                publicSourceDir = list[position].absolutePath
                            }.loadIcon(pm)
                        ).into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
                } else Glide.with(holder.itemView.context).load(R.drawable.ic_android)
                    .into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
            } else {
                // Any file matching no known extension gets the generic file icon with no click
                // action.
                Glide.with(holder.itemView.context)
                    .load(
                        R.drawable.ic_file
                    ).into(holder.itemView.findViewById<AppCompatImageView>(R.id.icon))
            }
        }

        // Name and size are set for every branch, including folders and archives.
        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = list[position].name
        // Size is in MB with two decimals in the default locale, so the separator may be a comma.
        // For example, a 5,242,880-byte file shows "5.00 MB". A folder shows the sum that
        // getFileSize walks through.
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvtv).text =
            String.format("%.2f", getFileSize(list[position]) / bytesInMb) + " MB"

        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked)
            .setOnCheckedChangeListener { _, _ ->
                if (holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).isPressed) {
                    // For a file, the toggle follows map membership rather than the new checkbox
                    // state, then forces the checkbox to match. A path already selected is removed
                    // even if the box reads checked.
                    if (list[position].isFile) {
                        if (SelectedItems.map.containsKey(
                                list[position].absolutePath
                            )
                        ) {
                            SelectedItems.removeItem(list[position].absolutePath)
                            holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked)
                                .isChecked = false
                        } else {
                            // drawToBitmap snapshots whatever the icon view shows at that moment,
                            // which may still be a placeholder. It needs the view to have been
                            // laid out.
                            SelectedItems.addItem(list[position].absolutePath, FolderDetails().apply {
                                file = list[position]
                                iconBitmap = holder.itemView.findViewById<AppCompatImageView>(
                                    R.id.icon
                                ).drawToBitmap()
                            })
                            holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked)
                                .isChecked = true
                        }
                    } else {
                        // For a folder, the checkbox state decides: checked adds the folder and
                        // its children, unchecked removes them.
                        if (holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).isChecked) {
                            SelectedItems.addItem(list[position].absolutePath, FolderDetails().apply {
                                file = list[position]
                                iconBitmap = holder.itemView.findViewById<AppCompatImageView>(
                                    R.id.icon
                                ).drawToBitmap()
                            })
                            // Only direct children are added, each with the folder's icon. A
                            // nested folder's contents are not included. A folder that can't be
                            // read adds only itself.
                            for (i in list[position].listFiles() ?: arrayOf()) {
                                SelectedItems.addItem(i.absolutePath, FolderDetails().apply {
                                    file = i
                                    iconBitmap = holder.itemView.findViewById<AppCompatImageView>(
                                        R.id.icon
                                    ).drawToBitmap()
                                })
                            }
                        } else {
                            // Removal mirrors the add: direct children first, then the folder
                            // itself. Paths nested deeper are never touched here.
                            for (i in list[position].listFiles() ?: arrayOf()) {
                                SelectedItems.removeItem(i.absolutePath)
                            }
                            SelectedItems.removeItem(list[position].absolutePath)
                        }
                    }
                }
            }
        // Restores the checkbox from SelectedItems, keyed by absolute path, so selections survive
        // scrolling and recycling.
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).isChecked =
            SelectedItems.map.containsKey(
                list[position].absolutePath
            )
    }

    /**
     * Returns 0 for null or a missing path, length() for a file, and for a folder the sum of
     * length() over every entry at every depth. Subfolders' own length() values are included, but
     * not the root's. For example, a root holding a.txt (100) and sub/ holding b.txt (50) gives
     * 150 plus length() of sub.
     */
    fun getFileSize(file: File?): Long {
        var size: Long = 0 // default size is 0
        if (file != null && file.exists()) {
            if (!file.isDirectory) {
                // only if it is a file
                // races, e.g. when we just get a list of files from a directory, queue them up and then read them
                // at some later time, without synchronization some of them may be gone by the time we get here,
                // in which case .length() returns 0 and also 0 if it is an empty file
                val length = file.length()
                size += length
            } else {
                // If a directory, then travel through the files in BFS order
                val queue: Queue<File> = LinkedList()
                queue.add(file)
                while (!queue.isEmpty()) {
                    // remove takes from the head while subfolders are added at the tail, so
                    // folders are visited level by level.
                    val cur = queue.remove()
                    if (!cur.exists()) {
                        // getting a list of files and then processing them at
                        // some later time without synchronization can cause this
                        continue
                    }
                    // listFiles returns null for a folder that can't be read; it then adds nothing
                    // and the walk moves on.
                    val files = cur.listFiles()
                    if (files != null && files.isNotEmpty()) {
                        val len = files.size
                        for (i in 0 until len) {
                            size += files[i].length()
                            // Subfolders are queued after their own length() is added, so their
                            // contents are summed when they reach the head.
                            if (files[i].isDirectory) {
                                queue.add(files[i])
                            }
                        }
                    }
                }
            }
        }
        return size
    }

    private fun initializePlayer(view: View, context: Context, file: File) {
        // A new player is created and bound to this view's PlayerView only when none is held. The
        // media source below is prepared every time.
        if (exoPlayer == null) {

            // create a player instance
            exoPlayer = ExoPlayerFactory.newSimpleInstance(
                context, DefaultRenderersFactory(context),
                DefaultTrackSelector()
            )

            // assigning to the player view to the newly created exoplayer
            val playerView = view.findViewById<PlayerView>(R.id.pvExoPlayer)
            playerView.player = exoPlayer

            // playing video when ready
            exoPlayer!!.playWhenReady = true

            // start from the beginning
            exoPlayer!!.seekTo(0, 0)
        }

        // the user agent for the data source factory
        val userAgent = Util.getUserAgent(context, "ExoPlayerInfo")

        // creating the data source factory and passing the user agent
        val dataSourceFactory = DefaultDataSourceFactory(context, userAgent)

        // create a media source factory and extractor factory passing the datasourcefactory
        val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory)
            .setExtractorsFactory(DefaultExtractorsFactory())
            .createMediaSource(Uri.fromFile(file))

        //passing the media source to the exoPlayer
        exoPlayer!!.prepare(mediaSource, true, false)

        // show the dialog once the player is ready
        exoPlayer!!.addListener(object : Player.EventListener {
            // STATE_READY can arrive more than once, for example after buffering. Showing a dialog
            // that is already showing leaves it on screen.
            override fun onPlaybackStateChanged(state: Int) {
                // The video dialog is shown only once the media is ready to play, so a file that
                // never gets ready never opens the dialog.
                if (state == Player.STATE_READY) {
                    super.onPlaybackStateChanged(state)
                    dialog.show()
                }
            }

            // A file that can't be played never gets ready, so its dialog never shows to be
            // dismissed: the player is released here, and the next tap builds one for its dialog.
            override fun onPlayerError(error: ExoPlaybackException) {
                releasePlayer()
            }
        })
    }

    // releases the player when the video dialog is dismissed
    private fun releasePlayer() {
        if (exoPlayer != null) {
            // releasing the resources

            exoPlayer!!.release()

            // representing a non existing player
            exoPlayer = null
        }
    }
}
