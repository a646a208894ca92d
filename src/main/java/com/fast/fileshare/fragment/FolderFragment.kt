/*
 * Shows one folder's contents in a list, with folders first. newInstance returns a separate
 * fragment holding the folder and the click handler. Once the view exists, onViewCreated lists
 * that folder through openLocation, which can also be called later to show another folder in the
 * same list.
 */
package com.fast.fileshare.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fast.fileshare.R
import com.fast.fileshare.adapter.FileManagerAdapter
import com.fast.fileshare.callback.OnItemClick

import java.io.File
import java.util.ArrayList

class FolderFragment : BaseFragment() {

    lateinit var file: File
    lateinit var onItemClick: OnItemClick<File>

    /**
     * Sets the fields on the new fragment, not on the one it is called on, so the caller must use
     * the returned instance.
     */
    fun newInstance(onItemClick: OnItemClick<File>, file: File): FolderFragment {
        val instance = FolderFragment()
        instance.file = file
        instance.onItemClick = onItemClick
        return instance
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_folder, null)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no folder set, the list stays empty. openLocation also reads onItemClick, so that
        // field must be set before it runs.
        if (this::file.isInitialized) {
            openLocation(file)
        }
    }

    fun openLocation(file: File) {
        var list: MutableList<File> = ArrayList()
        // File sorts by path, so each group below keeps that order after the split. A folder that
        // can't be read shows empty.
        var fileList = (file.listFiles() ?: arrayOf()).sortedArray()
        var tempList: MutableList<File> = ArrayList()

        // Folders (names without a dot) come first, everything else after them
        for (file in fileList) {
            // A directory whose name contains a dot goes to the second group with the files. For
            // example, a.txt, b (folder) and c.d (folder) end up as b, a.txt, c.d.
            if (file.isDirectory && !file.name.contains(".")) {
                tempList.add(file)
            } else {
                list.add(file)
            }
        }
        for (file in list) {
            tempList.add(file)
        }

        // view!! means this must run after onCreateView has returned a view. Each call replaces
        // the whole adapter.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            FileManagerAdapter(requireContext(), tempList.toTypedArray(), onItemClick, true)
    }
}
