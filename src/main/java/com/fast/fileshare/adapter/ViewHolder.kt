/*
 * Plain RecyclerView holder wrapping a row view, with no added fields.
 */
package com.fast.fileshare.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolder(view: View):RecyclerView.ViewHolder(view) {
}
