/*
 * Plain holder for transfer rows; TransferAdapter looks up child views itself.
 */
package com.fast.fileshare.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class TransferViewHolder(view: View) : RecyclerView.ViewHolder(view) {
}
