/*
 * Common interface that lets the item models be handled alike through their path, name, folder,
 * size and image getters.
 */
package com.fast.fileshare.model

import android.graphics.Bitmap

interface Generic{
    fun filePath():String
    fun getIcon():Any
    fun folderName():String
    fun getName():String
    fun getSize():String
    fun getBitmap():Bitmap
}
