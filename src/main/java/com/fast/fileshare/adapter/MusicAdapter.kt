/*
 * Shows each AudioModel as a music row with name, duration, cover art, a selection checkbox and
 * the file size in megabytes. When the user ticks a row, the adapter fires the callback with an
 * empty string, stores a snapshot of the cover and the file length on the model, and adds the
 * model to SelectedItems under its path. Unticking removes that path. Tapping a row opens the file
 * in another app's audio player. The whole list can be swapped with updateList.
 */
package com.fast.fileshare.adapter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.RecyclerView

import com.fast.fileshare.R
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.model.AudioModel
import com.fast.fileshare.utils.AudioCoverModel
import com.fast.fileshare.utils.GlideApp
import com.fast.fileshare.utils.SelectedItems

import java.io.File
import java.util.ArrayList

class MusicAdapter(
    var list: ArrayList<AudioModel>,
    var call: Callback<String>
) :
    RecyclerView.Adapter<MusicViewHolder>() {
    /**
     * Divides byte counts into megabytes; for example, 5242880 bytes / 1048576 = 5.00, shown as
     * "5.00 MB".
     */
    var bytesInMb = 1024.0 * 1024.0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
        return MusicViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_music, parent, false)
        )
    }

    /**
     * Replaces the whole list and rebinds every visible row, with no diffing.
     */
    fun updateList(list: ArrayList<AudioModel>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.songName).text = list[position].aName
        holder.itemView.findViewById<TextView>(R.id.songDuration).text = list[position].aDuration
        // Cover art is loaded from the audio file's path through AudioCoverModel, and the music
        // icon shows while it loads.
        GlideApp.with(holder.itemView.context)
            .load(AudioCoverModel(list[position].aPath!!))
            .placeholder(R.drawable.ic_music)
            .into(holder.itemView.findViewById<ImageView>(R.id.imageView))
        // The box is set from the model before the new listener is attached, so a recycled row's
        // old listener can still fire here. The isPressed check below ignores that call.
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).isChecked =
            list[position].isSelected

        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    // Fires for both ticking and unticking, before the selection changes.
                    call.onCall("")
                    if (isChecked) {
                        // Snapshots whatever the image view shows now, which can still be the
                        // placeholder if the cover has not loaded yet.
                        list[position].coverLabel =
                            holder.itemView.findViewById<ImageView>(R.id.imageView).drawToBitmap()
                        // The size is read from disk when the row is selected and stored as a
                        // byte-count string, which the size label parses.
                        list[position].sizeInByte = File(list[position].aPath!!).length().toString()
                        SelectedItems.addItem(list[position].aPath!!, list[position])
                    } else {
                        SelectedItems.removeItem(list[position].aPath!!)
                    }
                    list[position].isSelected = isChecked
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).isChecked = isChecked
                }
            }

        holder.itemView.findViewById<ConstraintLayout>(R.id.container)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val music = list[position].filePath()

                    val intent =
                        Intent(Intent.ACTION_VIEW)
                    // The player is another app, so it is given a content URI it may read.
                    intent.setDataAndType(FileProvider.getUriForFile(holder.itemView.context,
                        holder.itemView.context.packageName + ".provider", File(music)), "audio/*")
                    // Without this flag the receiving player could not open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        holder.itemView.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            holder.itemView.context,
                            "No application found that can play audio",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }


            })

        // Needs sizeInByte to hold a whole byte count; a null value throws here.
        holder.itemView.findViewById<TextView>(R.id.size).text =
            String.format("%.2f", list[position].sizeInByte!!.toLong() / bytesInMb) + " MB"
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
