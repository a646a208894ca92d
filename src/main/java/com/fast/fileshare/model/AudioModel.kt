/*
 * Holds one audio track's details and exposes them through Generic. Each Generic getter
 * force-unwraps its nullable field, so that field must be set before the getter is called, or the
 * call throws.
 */
package com.fast.fileshare.model

import android.graphics.Bitmap
import android.net.Uri

class AudioModel : Generic {
    var aAlbum: String? = null
    var aArtist: String? = null
    var aDuration: String? = null
    var aPath: String? = null
    var aName: String? = null
    var coverLabel: Bitmap? = null
    var imageUri: Uri? = null
    var folderName: String?=null
    var sizeInByte:String?=null
    var isSelected:Boolean=false

    override fun filePath(): String {
        return aPath!!
    }

    /**
     * Returns the path string rather than an image as the icon value.
     */
    override fun getIcon(): Any {
        return aPath!!
    }

    override fun folderName(): String {
        return folderName!!
    }

    override fun getName(): String {
        return aName!!
    }

    override fun getSize(): String {
        return sizeInByte!!
    }

    override fun getBitmap(): Bitmap {
        return coverLabel!!
    }

}
