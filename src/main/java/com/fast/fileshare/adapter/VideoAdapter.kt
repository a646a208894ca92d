/*
 * Binds a list of AudioModel entries to video rows that show name, duration, cover, file size and
 * a selection checkbox. Tapping a row builds a dialog and prepares a video player for that entry's
 * file, and the dialog shows only once playback is ready. Closing the dialog or a playback error
 * releases the player. All rows share one player field and one dialog field, and a tap reuses the
 * player if it still exists. Checking a box records the file's size and adds the item to
 * SelectedItems under its path, unchecking removes it, and the callback receives an empty string
 * either way.
 */
package com.fast.fileshare.adapter

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.fast.fileshare.R
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.model.AudioModel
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
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.io.File

class VideoAdapter(var list: ArrayList<AudioModel>, var call: Callback<String>) :
    RecyclerView.Adapter<VideoViewHolder>() {

    /**
     * A null value means no player is live, and only in that case does initializePlayer create
     * one.
     */
    var exoPlayer: ExoPlayer? = null
    /**
     * Each row tap reassigns this, and the ready listener shows whichever dialog it holds at that
     * moment.
     */
    lateinit var dialog: Dialog
    /**
     * Divisor that turns a byte count into megabytes: 1024 × 1024 = 1,048,576.
     */
    var bytesInMb = (1024 * 1024).toDouble()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)
        return VideoViewHolder(view)
    }

    /**
     * Swaps in the given list reference as it is and redraws every row.
     */
    fun updateList(list: ArrayList<AudioModel>) {
        this.list = list
        this.notifyDataSetChanged()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.songName).setText(list[position].aName)
        holder.itemView.findViewById<TextView>(R.id.songDuration).setText(list[position].aDuration)
        GlideApp.with(holder.itemView.context).load(list[position].coverLabel)
            .placeholder(R.drawable.ic_music)
            .into(holder.itemView.findViewById<ImageView>(R.id.imageView))

        // Sets the checkbox from the model, so a reused row view shows this item's state and not
        // the previous one's.
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).isChecked = list[position].isSelected

        // The dialog is not shown here; it appears only when the player reports STATE_READY.
        holder.itemView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
            val layout = LayoutInflater.from(holder.itemView.context)
                .inflate(R.layout.dialog_video, null)
            dialog = Dialog(holder.itemView.context)
            dialog.setContentView(layout)
            // The !! throws if the entry has no path.
            initializePlayer(layout, holder.itemView.context, File(list[position].aPath!!))
            // Releasing on dismiss leaves exoPlayer null, so the next tap builds a new player.
            dialog.setOnDismissListener { releasePlayer() }
        }

        // The isPressed check limits this to user taps, so setting isChecked during binding adds
        // or removes nothing.
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                call.onCall("")
                if(isChecked){
                    // Stores File.length() as a decimal string for the size label, which is 0 when
                    // the file is missing.
                    list[position].sizeInByte = File(list[position].aPath!!).length().toString()
                    SelectedItems.addItem(list[position].aPath!!,list[position])
                } else {
                    SelectedItems.removeItem(list[position].aPath!!)
                }
                list[position].isSelected = isChecked
                holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).isChecked = isChecked
            }
        }


        // Needs sizeInByte to be set and numeric, or it throws. For example, 5,242,880 / 1,048,576
        // gives "5.00 MB".
        holder.itemView.findViewById<TextView>(R.id.size).text = "%.2f".format(list[position].sizeInByte!!.toLong()/bytesInMb)+" MB"

    }

    override fun getItemCount(): Int = list.size

    @SuppressLint("SetTextI18n")
    internal fun initializePlayer(view: View, context: Context, file: File) {
        // When a player already exists, it is not attached to the new dialog's view here.
        if (exoPlayer == null) {
            exoPlayer = ExoPlayerFactory.newSimpleInstance(
                context,
                DefaultRenderersFactory(context),
                DefaultTrackSelector()
            )

            view.findViewById<PlayerView>(R.id.pvExoPlayer).player = exoPlayer
            exoPlayer?.playWhenReady = true
            exoPlayer?.seekTo(0, 0)
        }
        // The user-agent string goes to the data source factory, which reads the local file URI.
        val userAgent = Util.getUserAgent(context, "ExoPlayerInfo")
        val mediaSource = ExtractorMediaSource.Factory(
            DefaultDataSourceFactory(
                context,
                userAgent
            )
        )
            .setExtractorsFactory(DefaultExtractorsFactory())
            .createMediaSource(Uri.fromFile(file))

        // With resetPosition true and resetState false, playback starts from the beginning of the
        // new source.
        exoPlayer?.prepare(mediaSource, true, false)

        exoPlayer?.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // Showing the dialog only at ready means a file that never loads never opens
                    // an empty dialog.
                    Player.STATE_READY -> {

                        super.onPlaybackStateChanged(state)
                        dialog.show()
                    }
                    else -> {
                    }
                }
            }

            // A file that can't be played never gets ready, so its dialog never shows to be
            // dismissed: the player is released here, and the next tap builds one for its dialog.
            override fun onPlayerError(error: ExoPlaybackException) {
                releasePlayer()
            }
        })

    }

    /**
     * The field is cleared after release, so a second call does nothing.
     */
    internal fun releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer?.release()
            exoPlayer = null
        }
    }

}
