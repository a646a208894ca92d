/*
 * Describes an app package. filePath returns the APK location, and getName adds ".apk" to appName,
 * so "Notes" becomes "Notes.apk". The packageIcon Drawable is not read by any getter.
 */
package com.fast.fileshare.model

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

class PackageDetails : Generic {
   var packageIcon:Drawable?=null
    var packageName=""
    var packageApkLocation=""
    var packageSize=""
    var appName=""
    var index=0
    var iconBitmap:Bitmap?=null
    var sizeInByte:String?=null
    var isSelect=false

    override fun filePath(): String {
        return packageApkLocation
    }

    /**
     * Unlike the other models, the icon value is the bitmap itself, so iconBitmap must be set
     * before either getIcon or getBitmap is called.
     */
    override fun getIcon(): Any {
        return iconBitmap!!
    }

    override fun folderName(): String {
        return appName
    }

    override fun getName(): String {
        return "$appName.apk"
    }

    override fun getSize(): String {
        return sizeInByte!!
    }

    override fun getBitmap(): Bitmap {
        return iconBitmap!!
    }
}
