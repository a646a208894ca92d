@file:JvmName("AppFragmentKt")

package com.fast.fileshare.fragment

import com.fast.fileshare.model.PackageDetails
import java.io.File

/**
 * Top-level, so every AppFragment shares these lists and they survive any one fragment.
 */
internal var packageDetails: ArrayList<PackageDetails> = ArrayList()
internal var packageDetailsApk: ArrayList<PackageDetails> = ArrayList()

/**
 * Accumulates across every getFile call; a scan clears it before its first call.
 */
var fileList: ArrayList<String> = ArrayList()

// Recursively collects the paths of .apk files below dir into fileList
fun getFile(dir: File): ArrayList<String> {
    val listFile = dir.listFiles()
    // listFiles gives null for unreadable entries, and those are skipped.
    if (listFile != null && listFile.isNotEmpty())
        for (i in listFile.indices) {
            if (listFile[i].isDirectory) {
                getFile(listFile[i])
            } else {
                if (listFile[i].name.endsWith(".apk"))
                    fileList.add(listFile[i].path)
            }
        }
    return fileList
}
