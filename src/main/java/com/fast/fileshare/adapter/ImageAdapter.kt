/*
 * Shows a grid whose list mixes date header rows (no imagePath) with image rows that follow their
 * header. Picking an image, either directly or through its header, marks it selected and records
 * it in SelectedItems under its path, together with a thumbnail and its byte size. Unticking
 * removes it again. The header checkbox listener is set once per created holder, while each image
 * row gets new listeners on every bind. Each user change calls call with an empty string before
 * the selection is applied.
 */
package com.fast.fileshare.adapter

import android.app.Dialog
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.fast.fileshare.R
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.CheckChange
import com.fast.fileshare.model.ImageDetails
import com.fast.fileshare.utils.SelectedItems

import java.io.File
import java.util.ArrayList

public class ImageAdapter(var list:ArrayList<ImageDetails>, var call:Callback<String>, var checkChange: CheckChange):RecyclerView.Adapter<ImageViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        // View type 0 is a header, as chosen in getItemViewType.
        if(viewType == 0){
            var holder =  ImageViewHolder( LayoutInflater.from(parent.context).inflate(R.layout.item_image_date, parent, false))
            // Checking a date header applies the selection to every image until the next header
            holder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(button: CompoundButton, check: Boolean) {
                    // Only real taps count. The isChecked set during binding also fires this
                    // listener, but button.isPressed is false then.
                    if(button.isPressed){
                        call.onCall("")
                        for (i in 0 until list.size){
                            // The header is found by its shown date text. If two headers share a
                            // date, only the first in the list is acted on.
                            if(list[i].dateToShow != null && list[i].dateToShow == holder.itemView.findViewById<AppCompatTextView>(R.id.date). text){
                                list[i].isSelected = check
                                // With no later header, the header's section runs to the end of
                                // the list. For example, a header at 8 in a 12-item list covers
                                // rows 9 to 11.
                                var end = list.size
                                for (j in i+1 until  list.size){

                                    if(list[j].dateToShow != null)
                                    {
                                        end = j
                                        break
                                    }
                                    else {
                                        list[j].isSelected = check
                                        // Each image is selected as a single tick selects it; a row
                                        // off screen has no view to draw, so its thumbnail comes
                                        // from the image file.
                                        if (check) {
                                            val shown = (parent as RecyclerView).findViewHolderForAdapterPosition(j)?.itemView
                                            // drawToBitmap needs a laid-out view, so a row that is
                                            // recycled or not yet measured uses a file thumbnail
                                            // instead.
                                            list[j].thumbnail = if (shown != null && shown.isLaidOut) shown.findViewById<AppCompatImageView>(R.id.image).drawToBitmap()
                                                else ThumbnailUtils.createImageThumbnail(list[j].imagePath!!, MediaStore.Images.Thumbnails.MINI_KIND)
                                            // The size is stored as a decimal string of bytes.
                                            list[j].sizeInByte = File(list[j].imagePath!!).length().toString()
                                            SelectedItems.addItem(list[j].imagePath!!, list[j])
                                        } else SelectedItems.removeItem(list[j].imagePath!!)
                                    }
                                }
                                // Header at 2 with the next at 6 refreshes rows 3 to 5 (count 3).
                                // The header row itself is not refreshed.
                                notifyItemRangeChanged(i+1, end - (i+1))
                                // Only the first matching header is processed.
                                break
                            }
                        }


                    }
                }
            })
            return holder
        }
        else
        return  ImageViewHolder( LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false))
    }

    override fun getItemViewType(position: Int): Int {
        // A missing imagePath is what marks a row as a date header.
        if(list[position].imagePath == null)
            return 0
        else
            return 1
    }

    fun updateList(item:ArrayList<ImageDetails>){
        this.list = item
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            if(list[position].imagePath == null){
                holder.itemView.findViewById<AppCompatTextView>(R.id.date).text = list[position].dateToShow
                var box = holder.itemView.findViewById<CheckBox>(R.id.checkBox)
                // This fires the header listener, but the isPressed guard ignores it.
                box.isChecked = list[position].isSelected
            }

            else{
                // The image is decoded at most 500 px in full colour and centre-cropped to the
                // tile.
                Glide.with(holder.itemView.context).load(Uri.fromFile(File(list[position].imagePath!!))).centerCrop().apply(RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
                    .override(500)).into(holder.itemView.findViewById<AppCompatImageView>(R.id.image))

                // The check state is set before the new listener is attached, so only the recycled
                // view's old listener sees this change, and it ignores it because the box is not
                // pressed.
                holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).isChecked = list[position].isSelected

                holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
                    override fun onCheckedChanged(button: CompoundButton, check: Boolean) {
                        if(button.isPressed){
                            call.onCall("")
                            if(check) {
                                // The thumbnail is the tile as currently drawn, so it matches the
                                // cropped image the user sees.
                                list[position].thumbnail = holder.itemView.findViewById<AppCompatImageView>(R.id.image).drawToBitmap()
                                list[position].sizeInByte = File(list[position].imagePath!!).length().toString()
                                SelectedItems.addItem(list[position].imagePath!!,list[position])
                            }
                            else
                            {
                                SelectedItems.removeItem(list[position].imagePath!!)
                            }
                            // The flag is stored on the item so that a later rebind or a header
                            // pass shows the same state.
                            list[position].isSelected = check
                            holder.itemView.findViewById<AppCompatCheckBox>(R.id.checked).isChecked = check
                        }
                    }
                })
                // Tapping the picture opens a dialog with the full image loaded from its file.
                holder.itemView.findViewById<AppCompatImageView>(R.id.image).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        var dialog = Dialog(holder.itemView.context)
                        var view =
                            LayoutInflater.from(holder.itemView.context).inflate(R.layout.dialog_image, null)
                        view.findViewById<ImageView>(R.id.imageView).setImageURI(Uri.fromFile(File(list[position].imagePath!!)))
                        dialog.setContentView(view)
                        dialog.show()
                    }
                })


            }

    }

    override fun getItemCount(): Int {
        // Header rows count as items, so this is images plus headers.
        return list.size
    }
}
