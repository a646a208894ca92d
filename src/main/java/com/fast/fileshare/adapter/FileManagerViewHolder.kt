/*
 * Wraps a row view for a RecyclerView adapter and caches no child views.
 */
package com.fast.fileshare.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

public class FileManagerViewHolder(view: View):RecyclerView.ViewHolder(view) {

}
