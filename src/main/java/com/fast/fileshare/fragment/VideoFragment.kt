/*
 * Loads the device's videos from the media store and shows them either as one flat list or grouped
 * by parent folder, with a radio group choosing which list is visible. onViewCreated starts a
 * background coroutine that calls getVideo only when the shared list is empty. getVideo reads the
 * cursor row by row and posts each item to the main thread, where it is appended to the flat list
 * and to its folder group. The lists and adapters are top-level, so their contents outlive any one
 * fragment instance. If loading throws, reload is set, and the next time the fragment becomes
 * visible it clears the lists and queries again.
 */
package com.fast.fileshare.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.fast.fileshare.R
import com.fast.fileshare.adapter.FolderAdapter
import com.fast.fileshare.adapter.MEDIA
import com.fast.fileshare.adapter.VideoAdapter
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.OnItemClick
import com.fast.fileshare.model.AudioModel
import java.io.File
import kotlinx.android.synthetic.main.app_fragment.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Reassigned on every onCreateView, and getVideo updates it, so getVideo has to run after the view
 * is created.
 */
lateinit var videoAdapter: VideoAdapter

lateinit var videoAdapterFolder: FolderAdapter<AudioModel>


/**
 * Filled only on the main thread by getVideo. Because it is top-level, it keeps its rows when the
 * fragment is recreated, and onViewCreated then skips the query.
 */
var videoList: ArrayList<AudioModel> = ArrayList()

/**
 * Each inner list holds the videos sharing one folder name, in the order that name first appears
 * in the cursor.
 */
var videoListFolder: ArrayList<ArrayList<AudioModel>> = ArrayList()

class VideoFragment(var call: Callback<String>) : BaseFragment(), OnItemClick<ArrayList<AudioModel>> {

    var reload = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.app_fragment, null)
        videoAdapter = VideoAdapter(videoList, call)
        view.recyclerView.adapter = videoAdapter
        view.recyclerView.layoutManager = LinearLayoutManager(requireContext())

        videoAdapterFolder = FolderAdapter(MEDIA.VIDEO, videoListFolder, this,call)
        view.recyclerViewApk.adapter = videoAdapterFolder
        view.recyclerViewApk.layoutManager = LinearLayoutManager(requireContext())

        // Both buttons hide folderContent, which closes any folder opened through onClick. Then
        // call.onCall("") runs for every checked id, including one that matches neither branch.
        view.radioGroupAppFragment.setOnCheckedChangeListener { _, checkedId ->

            when (checkedId) {
                view.rbInstalled.id -> {
                    requireView().folderContent.visibility = View.GONE
                    view.recyclerViewApk.visibility = View.GONE
                    view.recyclerView.visibility = View.VISIBLE
                }
                view.rbPackage.id -> {
                    requireView().folderContent.visibility = View.GONE
                    view.recyclerViewApk.visibility = View.VISIBLE
                    view.recyclerView.visibility = View.GONE
                }
            }
            call.onCall("")
        }
        view.rbInstalled.text = "Videos"
        view.rbPackage.text = "Folder"
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // A set reload flag means the last query threw. Clearing both lists first, on the main
        // thread where the adapters read them, lets the isEmpty check in onViewCreated pass so the
        // query runs again.
        if (isVisibleToUser && reload) {
            videoList.clear()
            videoListFolder.clear()
            GlobalScope.launch {
                onViewCreated(requireView(), null)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        GlobalScope.launch {
            if (videoList.isEmpty()) {
                try {
                    getVideo()
                    // Reached only when getVideo returns without throwing, so a later successful
                    // load clears a previous failure.
                    reload = false
                } catch (e: Exception) {
                    reload = true
                }

            }
        }
    }

    // Shows the tapped folder's videos in a third list, with a fresh adapter, while both main
    // lists are hidden.
    override fun onClick(item: ArrayList<AudioModel>) {
        requireView().recyclerViewApk.visibility = View.GONE
        requireView().recyclerView.visibility = View.GONE
        requireView().folderContent.visibility = View.VISIBLE
        requireView().folderContent.adapter = VideoAdapter(item, call)
    }

    fun getVideo() {
        val folderIndex = HashMap<String, Int>()
        val projection = arrayOf(MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media._ID,)
        // The `!!` throws if the query returns null, and onViewCreated turns that into reload =
        // true. The numeric column indexes below follow the projection order: 0 artist, 2 path, 3
        // display name, 4 duration, 5 album, 6 id.
        val cursor = requireContext().contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DISPLAY_NAME + " != 0", null, null)!!
        var index = 0
        try {
            while (cursor.moveToNext()) {
                val item = AudioModel()
                // For example, 3,725,000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 5000 /
                // 1000 = 5, so "01:02:05". 125,000 ms has zero hours and gives "02:05".
                val duration = cursor.getLong(4)
                val hours = duration / (1000 * 60 * 60)
                val minutes = (duration / (1000 * 60)) % 60
                val seconds = (duration % (1000 * 60)) / 1000
                val durationText = if (hours.toInt() != 0) {
                    String.format("%02d:%02d:%02d", hours, minutes, seconds)
                } else {
                    String.format("%02d:%02d", minutes, seconds)
                }
                item.aArtist = cursor.getString(0)
                item.aAlbum = cursor.getString(5)
                item.aPath = cursor.getString(2)
                item.aName = cursor.getString(3)
                item.aDuration = durationText
                // File.length() returns 0 for a missing file, so the size becomes "0" rather than
                // failing. A null path throws here instead.
                item.sizeInByte = File(item.aPath!!).length().toString()
                val options = BitmapFactory.Options()
                options.inSampleSize = 3
                item.coverLabel = MediaStore.Video.Thumbnails.getThumbnail(requireContext().contentResolver, cursor.getLong(6), MediaStore.Video.Thumbnails.MINI_KIND, options)
                // For example, /storage/emulated/0/Movies/clip.mp4 gives parts
                // /storage/emulated/0/Movies and folder name Movies. A path without any "/" makes
                // substring throw.
                val parts = item.aPath!!.substring(0, item.aPath!!.lastIndexOf("/"))
                val folderName = parts.substring(parts.lastIndexOf("/") + 1)
                item.folderName = folderName

                // Each row is added on the main thread, where the adapters read the lists, and
                // refreshes the list so it fills as it loads. The update after the loop also
                // covers an empty cursor.
                requireActivity().runOnUiThread {
                    // Group videos by the name of their parent folder
                    if (folderIndex.contains(folderName)) {
                        // Groups are keyed only by the folder's last name segment, so same-named
                        // folders on different paths share one group. index always equals the
                        // number of groups created so far.
                        val position = folderIndex[folderName]!!
                        videoListFolder[position].add(item)
                    } else {
                        folderIndex[folderName] = index
                        videoListFolder.add(arrayListOf(item))
                        index++
                    }
                    videoList.add(item)
                    videoAdapter.updateList(videoList)
                }
            }
        } finally {
            // Closed also when a row throws, which the caller catches to retry.
            cursor.close()
        }
        // Posted after every row's update, so it runs once all rows are in. The folder adapter is
        // refreshed only here, so the folder view fills in one step at the end.
        requireActivity().runOnUiThread {
            videoAdapter.updateList(videoList)
            videoAdapterFolder.updateList(videoListFolder)
        }
    }
}
