/*
 * Plain holder for video rows that adds nothing to RecyclerView.ViewHolder.
 */
package com.fast.fileshare.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class VideoViewHolder(view: View):RecyclerView.ViewHolder(view) {
}
