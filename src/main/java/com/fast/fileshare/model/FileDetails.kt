/*
 * Describes a file only by its path string, and builds a new java.io.File on each call to derive
 * the name, extension, parent folder and size.
 */
package com.fast.fileshare.model

import android.graphics.Bitmap
import java.io.File

class FileDetails : Generic {
    var iconBitmap:Bitmap?=null
    var path = ""
    override fun filePath(): String {
        return path
    }

    /**
     * Always an empty string; the image comes from getBitmap, which needs iconBitmap set.
     */
    override fun getIcon(): Any {
        return ""
    }

    override fun folderName(): String {
        // Throws when the path has no parent, such as an empty path or a bare name like "a.txt".
        return File(path).parentFile!!.name
    }

    override fun getName(): String {
        return File(path).name
    }

    fun getExtension(): String {
        return File(path).extension
    }

    override fun getSize(): String {
        // File.length returns 0 for a missing file, so the size reads "0" in that case.
        return File(path).length().toString()
    }

    override fun getBitmap(): Bitmap {
        return iconBitmap!!
    }
}
