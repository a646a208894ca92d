package com.fast.fileshare.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fast.fileshare.R
import com.fast.fileshare.model.DeviceDetails

/**
 * One cell per peer. The cell's index view holds its position, which the click listener reads.
 */
class DeviceListAdapter(
    var list: ArrayList<DeviceDetails>,
    var onClickListener: View.OnClickListener
) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.index).text = position.toString()
        holder.itemView.findViewById<TextView>(R.id.name).text = list[position].deviceName
        holder.itemView.setOnClickListener(onClickListener)
    }

    override fun getItemCount(): Int = list.size
}
