/*
 * Plain holder for music rows; MusicAdapter looks up child views on each bind.
 */
package com.fast.fileshare.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class MusicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
}
