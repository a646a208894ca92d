package com.fast.fileshare.fragment

import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import com.fast.fileshare.R

/**
 * The "Files" tile: lists the files of 50 MB or more on external storage, searched off the main
 * thread.
 */
class FileClickListener(var fileFragment: FileFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        fileFragment.requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        val activity = fileFragment.requireActivity()
        Thread {
            val list = fileFragment.getBigFileList(Environment.getExternalStorageDirectory())
            activity.runOnUiThread {
                fileFragment.showFiles(list, "Files")
            }
        }.start()
    }
}
