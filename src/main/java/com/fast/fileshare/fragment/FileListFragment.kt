/*
 * Shows a given list of FileDetails in a RecyclerView through FileAdapter. When the list is empty,
 * it hides the recycler and shows the nothing text view instead.
 */
package com.fast.fileshare.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fast.fileshare.R
import com.fast.fileshare.adapter.FileAdapter
import com.fast.fileshare.model.FileDetails

class FileListFragment(var list: ArrayList<FileDetails>) : BaseFragment(){
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_folder, null)
        // list is checked only when the view is built, so an empty list at that moment leaves the
        // recycler without an adapter even if items are added later.
        if (list.size != 0) {
            view.findViewById<RecyclerView>(R.id.recyclerView).adapter = FileAdapter(
                requireContext(),
                list
            )
        } else {
            view.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            view.findViewById<TextView>(R.id.nothing).visibility = View.VISIBLE
        }
        return view
    }
}
