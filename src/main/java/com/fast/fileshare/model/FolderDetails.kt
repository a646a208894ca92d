/*
 * Wraps a File that is set after construction and answers Generic queries from it. Every getter
 * throws until file is set, and getBitmap also throws until iconBitmap is set.
 */
package com.fast.fileshare.model

import android.graphics.Bitmap
import java.io.File

class FolderDetails : Generic {

    var file:File?=null
    override fun filePath(): String {
        return file!!.absolutePath
    }
    var iconBitmap:Bitmap?=null

    override fun getIcon(): Any {
        return ""
    }

    override fun folderName(): String {
        return file!!.parentFile!!.name
    }

    override fun getName(): String {
        return file!!.name
    }

    override fun getSize(): String {
        // For a directory, the value File.length returns is unspecified and is not the total of
        // its contents.
        return file!!.length().toString()
    }

    override fun getBitmap(): Bitmap {
        return iconBitmap!!
    }
}
