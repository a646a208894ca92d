/*
 * Bare row holder for ImageAdapter, used for both header and image rows.
 */
package com.fast.fileshare.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

public class ImageViewHolder(view: View):RecyclerView.ViewHolder(view) {
}
