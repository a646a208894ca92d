package com.fast.fileshare.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.RecyclerView
import com.fast.fileshare.R
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.model.PackageComparator
import com.fast.fileshare.model.PackageDetails
import com.fast.fileshare.utils.SelectedItems
import java.util.Collections

/**
 * App cells with icon, name and size. A ticked cell is selected for sending, keyed by its apk
 * path.
 */
class AppSelectionAdapter(
    var list: ArrayList<PackageDetails>,
    var call: Callback<String>
) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        )
    }

    fun updateView(list: ArrayList<PackageDetails>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun sortList() {
        Collections.sort(list, PackageComparator())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        val icon = holder.itemView.findViewById<AppCompatImageView>(R.id.icon)
        icon.setImageDrawable(item.packageIcon)
        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = item.appName
        holder.itemView.findViewById<AppCompatTextView>(R.id.size).text = item.packageSize + " MB"
        val checked = holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked)
        checked.setOnCheckedChangeListener(null)
        checked.isChecked = SelectedItems.map.containsKey(item.packageApkLocation)
        checked.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                item.iconBitmap = item.packageIcon!!.toBitmap(96, 96)
                SelectedItems.addItem(item.packageApkLocation, item)
            } else {
                SelectedItems.removeItem(item.packageApkLocation)
            }
            item.isSelect = isChecked
            call.onCall("")
        }
    }

    override fun getItemCount(): Int = list.size
}
