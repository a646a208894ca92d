/*
 * Shows one row per folder, where each folder is a list of media items. The first item of a list
 * supplies both the thumbnail and the folder name, and MEDIA decides how the thumbnail is loaded
 * and which count label is shown. Tapping a row fires call with an empty string first, then gives
 * onItemClick a copy of that folder's items.
 */
package com.fast.fileshare.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.fast.fileshare.R
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.OnItemClick
import com.fast.fileshare.model.Generic
import com.fast.fileshare.utils.AudioCoverModel
import com.fast.fileshare.utils.GlideApp

import java.util.ArrayList

/**
 * Every inner list must hold at least one item, because binding reads element 0.
 */
class FolderAdapter<T:Generic>(var media: MEDIA, var list: ArrayList<ArrayList<T>>, var onItemClick: OnItemClick<ArrayList<T>>, var call:Callback<String>):RecyclerView.Adapter<FileViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {

        return FileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_folder, parent, false))
    }

    fun updateList(list: ArrayList<ArrayList<T>>){
        this.list  = list
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        when(media){
            MEDIA.IMAGE->{
                Glide.with(holder.itemView.context).load(list[position][0].getIcon()).into(holder.itemView.findViewById<ImageView>(R.id.imageView))
                // A folder of 12 items reads "12 Image's".
                holder.itemView.findViewById<TextView>(R.id.itemCount).text = String.format("%s",list[position].size.toString() + " Image's")
            }
            MEDIA.VIDEO->{
                GlideApp.with(holder.itemView.context).load(list[position][0].getIcon())
                    .placeholder(R.drawable.ic_music).into(holder.itemView.findViewById<ImageView>(R.id.imageView))
                holder.itemView.findViewById<TextView>(R.id.itemCount).text = list[position].size.toString() + " Video's"
            }
            MEDIA.MUSIC->{
                // The icon value is cast to String here, so a music item whose icon is not a
                // String throws.
                GlideApp.with(holder.itemView.context).load(AudioCoverModel(list[position][0].getIcon() as String))
                    .placeholder(R.drawable.ic_music).into(holder.itemView.findViewById<ImageView>(R.id.imageView))
                holder.itemView.findViewById<TextView>(R.id.itemCount).text = list[position].size.toString() + " Music File"
            }
        }

        holder.itemView.findViewById<TextView>(R.id.folderName).text = list[position][0].folderName()

        // The click listener captures position at bind time and is replaced on each rebind.
        holder.itemView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                call.onCall("")
                // This is a shallow copy, so the receiver can change the list without changing
                // this adapter's row.
                onItemClick.onClick( ArrayList(list[position]))
            }
        })
    }

    override fun getItemCount(): Int = list.size
}
