/*
 * Loads every image row from MediaStore, newest first, off the main thread. It shows the images
 * two ways: a flat three-column grid with a full-width date header before each day, and a list of
 * folders where a tap opens that folder's images in a second grid. The two top-level lists are
 * shared by all instances; getImages builds local lists and appends them to the shared ones on the
 * UI thread, then tells both adapters. A radio group picks which list is visible. The load runs
 * from onViewCreated only while photoList is empty, and a failed load sets reload so the page
 * loads again when it next becomes visible.
 */
package com.fast.fileshare.fragment

import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.fast.fileshare.R
import com.fast.fileshare.adapter.FolderAdapter
import com.fast.fileshare.adapter.ImageAdapter
import com.fast.fileshare.adapter.MEDIA
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.CheckChange
import com.fast.fileshare.callback.OnItemClick
import com.fast.fileshare.model.ImageDetails
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.image_fragment.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Declared at top level, so the contents outlive any fragment instance. When it is non-empty,
 * onViewCreated skips loading and onCreateView hides the spinner at once.
 */
val photoList = ArrayList<ImageDetails>()
/**
 * Holds one inner list per folder name, in the order that each folder's first (newest) image was
 * met.
 */
val photoFolderList = ArrayList<ArrayList<ImageDetails>>()

class PhotoFragment(var call: Callback<String>) : BaseFragment(), OnItemClick<ArrayList<ImageDetails>>,
    CheckChange {

    // Set when getImages throws and cleared when it succeeds; setUserVisibleHint reads it to
    // decide whether to retry.
    var reload = false
    // Built over the shared list when the fragment is constructed, so both adapters exist before
    // any view does.
    val adapter = ImageAdapter(photoList, call, this)
    val folderAdapter = FolderAdapter<ImageDetails>(MEDIA.IMAGE, photoFolderList, this, call)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.e("Start", "Initialize")
        val view = LayoutInflater.from(context).inflate(R.layout.image_fragment, null)
        view.imageList.adapter = adapter
        val gridLayoutManager = GridLayoutManager(requireContext(), 3)
        view.imageList.layoutManager = gridLayoutManager
        // Header rows are the entries with no imagePath, and each takes all 3 spans so a date gets
        // its own row. For a header followed by 4 images, the rows are the header, then 3 images,
        // then 1 image.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (photoList[position].imagePath == null) {
                    return 3
                }
                return 1
            }
        }

        view.folderList.adapter = folderAdapter
        view.folderList.layoutManager = LinearLayoutManager(requireContext())
        // Both options hide folderImages, so an opened folder closes whenever the user switches
        // tabs.
        view.radioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == (view.findViewById<RadioButton>(R.id.rbFolder)).id) {
                view.imageList.visibility = View.GONE
                view.folderList.visibility = View.VISIBLE
                view.folderImages.visibility = View.GONE
            } else if (checkedId == view.rbImage.id) {
                view.imageList.visibility = View.VISIBLE
                view.folderList.visibility = View.GONE
                view.folderImages.visibility = View.GONE
            }
        }

        // The data was already loaded earlier; otherwise getImages hides the spinner when it
        // finishes.
        if (photoList.isNotEmpty()) {
            view.loading.visibility = View.GONE
        }
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Retries only after a failure, and empties photoList so the emptiness check in
        // onViewCreated lets the load run.
        if (isVisibleToUser && reload) {
            photoList.clear()
            GlobalScope.launch {
                onViewCreated(requireView(), null)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // GlobalScope keeps the MediaStore query off the main thread; any exception from the load
        // is turned into reload = true.
        GlobalScope.launch {
            if (photoList.isNotEmpty()) {
                return@launch
            }
            try {
                getImages()
                reload = false
            } catch (e: Exception) {
                reload = true
            }
        }
    }

    // Receives one folder's images from folderAdapter. That list holds no date headers, because
    // headers are only added to the flat list.
    override fun onClick(item: ArrayList<ImageDetails>) {
        requireView().folderList.visibility = View.GONE
        requireView().folderImages.visibility = View.VISIBLE
        requireView().folderImages.adapter = ImageAdapter(item, call, this)
        requireView().folderImages.layoutManager = GridLayoutManager(requireContext(), 3)
    }

    // Applies a range change to each position from start to end inclusive: it shows or hides that
    // item's checkbox, then fires the item's container click so the item is handled as if tapped.
    override fun onCheckChange(start: Int, end: Int, isChecked: Boolean) {
        for (i in start..end) {
            if (isChecked) {
                (view!!.imageList.findViewHolderForLayoutPosition(i))!!.itemView
                    .findViewById<AppCompatCheckBox>(R.id.checked).visibility = View.VISIBLE
            } else {
                (view!!.imageList.findViewHolderForLayoutPosition(i))!!.itemView
                    .findViewById<AppCompatCheckBox>(R.id.checked).visibility = View.GONE
            }
            (view!!.imageList.findViewHolderForLayoutPosition(i))!!.itemView
                .findViewById<ConstraintLayout>(R.id.container).callOnClick()
        }
    }

    // Uses requireContext and the cursor on the calling thread, and builds headers, names and
    // folder groups in one pass over the rows.
    fun getImages() {
        val folderIndex = HashMap<String, Int>()
        var folderCount = 0
        // Gathered off the main thread and handed to the shared lists on it, where the adapters
        // read them.
        val images = ArrayList<ImageDetails>()
        val folders = ArrayList<ArrayList<ImageDetails>>()
        Log.e("Start", "Start Photo")
        // DATA is column 0 of this projection, which the getString(0) call below relies on.
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID
        )
        // The DESC order on DATE_MODIFIED makes headers come out newest day first and puts each
        // folder's newest image first.
        val cursor = requireContext().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            MediaStore.Images.Media.DATE_MODIFIED + " DESC"
        )
        try {
            // A null cursor throws here, and onViewCreated turns that into reload = true.
            while (cursor!!.moveToNext()) {
                val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val details = ImageDetails()
                details.imagePath = cursor.getString(columnIndex)
                // The date is read from the file on disk, not from the DATE_MODIFIED column used
                // for sorting.
                details.date = Date(File(cursor.getString(0)).lastModified());
                images.apply {
                    // A date header entry (no image path) precedes the first image of each day
                    if (size == 0 || SimpleDateFormat("yyyyMMdd").format(details.date!!) != SimpleDateFormat("yyyyMMdd").format(this[size - 2].date!!)) {
                        val dateDetails = ImageDetails()
                        dateDetails.date = details.date
                        dateDetails.dateToShow =
                            SimpleDateFormat("MMMM dd, yyyy").format((details.date)!!)
                        add(dateDetails)
                    }
                    add(details)
                }
                // For "/a/DCIM/Camera/x.jpg", imageName is "x.jpg" and folderName is "Camera".
                val path = cursor.getString(columnIndex)
                val index = path.lastIndexOf("/")
                details.imageName = path.substring(index + 1)
                val folderPath = path.substring(0, index)
                val folderNameStart = folderPath.lastIndexOf("/") + 1
                val folderName = folderPath.substring(folderNameStart)
                details.folderName = folderName
                // Folders are keyed by last path segment only, so same-named folders under
                // different parents merge. The index assigned here points into this load's own
                // folders.
                if (folderIndex.contains(folderName)) {
                    // The first time a folder name is met it gets the next count, so indexes match
                    // the positions in folders.
                    folders[folderIndex[folderName]!!].add(details)
                } else {
                    val data = ArrayList<ImageDetails>()
                    data.add(details)
                    folders.add(data)
                    folderIndex[folderName] = folderCount++
                }

            }
        } finally {
            // Closed also when a row throws, which the caller catches to retry.
            cursor?.close()
        }
        // The results are appended in one UI-thread block, so the adapters never read a half-built
        // list.
        requireActivity().runOnUiThread {
            photoList.addAll(images)
            photoFolderList.addAll(folders)
            view!!.loading.visibility = View.GONE
            // The adapters get the shared lists, which now hold this load's entries appended after
            // any earlier ones.
            adapter.updateList(photoList)
            folderAdapter.updateList(photoFolderList)
        }
        Log.e("End", "End Photo")
    }

}
