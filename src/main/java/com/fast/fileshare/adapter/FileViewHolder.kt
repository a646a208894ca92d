/*
 * Bare row holder for FolderAdapter, which looks up child views by id on every bind.
 */
package com.fast.fileshare.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

public class FileViewHolder(view: View):RecyclerView.ViewHolder(view) {

}
