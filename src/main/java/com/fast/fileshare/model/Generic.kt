package com.fast.fileshare.model

import android.graphics.Bitmap

/**
 * Common view of shareable items; sizes come back as strings, not numbers.
 */
interface Generic{
    fun filePath():String
    fun getIcon():Any
    fun folderName():String
    fun getName():String
    fun getSize():String
    fun getBitmap():Bitmap
}

// The getters above read as Kotlin properties, the form FileAdapter, FolderAdapter and
// SelectDevice use.
val Generic.icon get() = getIcon()
val Generic.name get() = getName()
val Generic.size get() = getSize()
val Generic.bitmap get() = getBitmap()
