/*
 * Builds one transfer row per Metadata entry, showing its bitmap through Glide, its name, its
 * total size in megabytes and a progress bar. The progress is kept on the model and reaches the
 * screen only when the row is bound again.
 */
package com.fast.fileshare.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.fast.fileshare.R
import com.fast.fileshare.model.Metadata

import java.util.ArrayList

class TransferAdapter(
    var list: ArrayList<Metadata>,
) :
    RecyclerView.Adapter<TransferViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransferViewHolder {
        return TransferViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_trasfer, parent, false)
        )
    }


    /**
     * Changes only the model; the caller must notify the adapter before the bar redraws.
     */
    fun updateProgress(position: Int, progress: Int) {
        list[position].progress = progress
    }


    override fun onBindViewHolder(holder: TransferViewHolder, position: Int) {
        Glide.with(holder.itemView.context)
            .load(list[position].bitmap)
            .into(holder.itemView.findViewById<ImageView>(R.id.imageView))

        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = list[position].name

        // The size is a byte-count string; for example, "1572864" / 1048576 gives "1.50 MB".
        holder.itemView.findViewById<AppCompatTextView>(R.id.size).text = "Transferred 0 MB of " +
            String.format("%.2f", list[position].size!!.toLong() / (1024.0 * 1024.0)) + " MB"

        holder.itemView.findViewById<ProgressBar>(R.id.progressBar).progress =
            list[position].progress

    }

    override fun getItemCount(): Int {
        return list.size
    }
}
