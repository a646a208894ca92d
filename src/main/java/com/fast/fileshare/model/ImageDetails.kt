/*
 * Holds one image's details. The date, dateToShow and image fields are stored, but no Generic
 * getter here reads them.
 */
package com.fast.fileshare.model

import android.graphics.Bitmap
import java.util.Date

class ImageDetails : Generic {
    var imageName: String? = null
    var folderName: String? = null
    var dateToShow: String? = null
    var sizeInByte: String? = null
    var date: Date? = null
    var imagePath: String? = null
    var image: Bitmap? = null
    var thumbnail: Bitmap? = null
    var isSelected:Boolean=false

    /**
     * imagePath, imageName, folderName and sizeInByte must be set before Generic use, because each
     * getter throws on null.
     */
    override fun filePath(): String {
        return imagePath!!
    }

    /**
     * As with filePath, the icon value is the path string.
     */
    override fun getIcon(): Any {
        return imagePath!!
    }

    override fun folderName(): String {
        return folderName!!
    }

    override fun getName(): String {
        return imageName!!
    }

    override fun getSize(): String {
        return sizeInByte!!
    }

    /**
     * Returns thumbnail, not image, so thumbnail must be set before getBitmap is called.
     */
    override fun getBitmap(): Bitmap {
        return thumbnail!!
    }
}
