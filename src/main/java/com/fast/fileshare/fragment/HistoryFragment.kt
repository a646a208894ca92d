/*
 * Shows the transfer history as a list of files, with a radio group that switches between received
 * and sent entries. All records are read from DBHelper once, when the view is created, and split
 * into two lists. The received list is shown first, and each radio change swaps in a new adapter
 * over the matching list.
 */
package com.fast.fileshare.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fast.fileshare.R
import com.fast.fileshare.adapter.FileManagerAdapter
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.OnItemClick
import com.fast.fileshare.utils.Const
import com.fast.fileshare.utils.DBHelper

import java.io.File
import java.util.ArrayList

class HistoryFragment(call: Callback<String>) : BaseFragment(), OnItemClick<File> {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.history_fragment, null)

        var arrayData = DBHelper(requireContext()).history
        var sendDataArray: MutableList<File> = ArrayList()
        var receivedDataArray: MutableList<File> = ArrayList()

        // The empty-state image and text are hidden only when at least one record exists. With no
        // records they keep the visibility set in the layout.
        if (arrayData.size > 0) {
            view.findViewById<ImageView>(R.id.imageView2).visibility = View.GONE
            view.findViewById<TextView>(R.id.noRecord).visibility = View.GONE
        }
        // Any record whose isSender is not Const.IS_SENDER counts as received.
        for (item in arrayData) {
            if (item.isSender == Const.IS_SENDER) {
                sendDataArray.add(File(item.path))
            } else {
                receivedDataArray.add(File(item.path))
            }
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            FileManagerAdapter(requireContext(), receivedDataArray.toTypedArray(), this, false)

        // The lists are not reloaded here, so records added after the view was built appear only
        // when the view is recreated. A checked id that matches neither button leaves the current
        // adapter in place.
        view.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == view.findViewById<RadioButton>(R.id.rbReceived).id) {
                view.findViewById<RecyclerView>(R.id.recyclerView).adapter =
                    FileManagerAdapter(requireContext(), receivedDataArray.toTypedArray(), this, false)
            } else if (checkedId == view.findViewById<RadioButton>(R.id.rbSent).id) {
                view.findViewById<RecyclerView>(R.id.recyclerView).adapter =
                    FileManagerAdapter(requireContext(), sendDataArray.toTypedArray(), this, false)
            }
        }

        return view;
    }

    override fun onClick(item: File) {

    }
}
