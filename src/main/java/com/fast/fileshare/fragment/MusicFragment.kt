/*
 * Lists the device's music tracks from MediaStore and shows them either as one flat list or
 * grouped by containing folder, switched by a radio group, and tapping a folder shows its tracks
 * in a third list. The tracks and folder groups live in top-level lists that outlast any fragment
 * instance. onViewCreated scans only when the track list is empty and otherwise just rebinds the
 * adapters. If the scan or rebind throws, reload is set, and the next time the fragment becomes
 * visible it clears the lists and scans again.
 */
package com.fast.fileshare.fragment

import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fast.fileshare.R
import com.fast.fileshare.adapter.FolderAdapter
import com.fast.fileshare.adapter.MEDIA
import com.fast.fileshare.adapter.MusicAdapter
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.OnItemClick
import com.fast.fileshare.model.AudioModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * Assigned in onCreateView; onViewCreated and getMusic use these adapters, so onCreateView must
 * run first.
 */
lateinit var musicAdapter: MusicAdapter
lateinit var musicAdapterFolder: FolderAdapter<AudioModel>
/**
 * Each inner list is one folder group, in the order its folder first appears in the scan.
 */
val musicFolderList = ArrayList<ArrayList<AudioModel>>()
var audioList = ArrayList<AudioModel>()

/**
 * call is handed to every adapter this fragment creates.
 */
class MusicFragment(var call: Callback<String>) : BaseFragment(), OnItemClick<ArrayList<AudioModel>> {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        musicAdapter = MusicAdapter(audioList, call)
        musicAdapterFolder = FolderAdapter(MEDIA.MUSIC, musicFolderList, this, call)
        val view = LayoutInflater.from(context).inflate(R.layout.app_fragment, null)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = musicAdapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.recyclerViewApk).adapter =
            musicAdapterFolder
        view.findViewById<RecyclerView>(R.id.recyclerViewApk).layoutManager =
            LinearLayoutManager(requireContext())
        // rbInstalled shows the flat track list and rbPackage shows the folder list; both hide any
        // open folderContent.
        view.findViewById<RadioGroup>(R.id.radioGroupAppFragment).setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == view.findViewById<RadioButton>(R.id.rbInstalled).id) {
                requireView().findViewById<RecyclerView>(R.id.folderContent).visibility = View.GONE
                view.findViewById<RecyclerView>(R.id.recyclerViewApk).visibility = View.GONE
                view.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            } else if (checkedId == view.findViewById<RadioButton>(R.id.rbPackage).id) {
                requireView().findViewById<RecyclerView>(R.id.folderContent).visibility = View.GONE
                view.findViewById<RecyclerView>(R.id.recyclerViewApk).visibility = View.VISIBLE
                view.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            }
        }
        view.findViewById<RadioButton>(R.id.rbInstalled).text = "Music"
        view.findViewById<RadioButton>(R.id.rbPackage).text = "Folder"
        return view
    }

    // Set true when onViewCreated's coroutine throws and false after a completed getMusic, so only
    // a failed load triggers a rescan.
    var reload = false

    // Receives one folder group from FolderAdapter, which gets this fragment as its listener, and
    // shows that group's tracks in folderContent through a new MusicAdapter.
    override fun onClick(item: ArrayList<AudioModel>) {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewApk).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.folderContent).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.folderContent).adapter =
            MusicAdapter(item, call)

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // Acts only when the fragment becomes visible after a failed load.
            if (reload) {
                // Clearing both lists, on the main thread where the adapters read them, makes
                // onViewCreated see size 0 and call getMusic.
                audioList.clear()
                musicFolderList.clear()
                GlobalScope.launch {
                    // Runs onViewCreated again with the current view, which launches its own
                    // coroutine.
                    onViewCreated(requireView(), null)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        GlobalScope.launch {
            try {
                // Size 0 means nothing has been scanned yet or the lists were cleared; otherwise
                // the existing lists are rebound, for example after the view is recreated.
                if (audioList.size == 0) {
                    getMusic()
                    reload = false
                } else {
                    requireActivity().runOnUiThread {
                        musicAdapter.updateList(audioList)
                        musicAdapterFolder.updateList(musicFolderList)
                    }
                }
            } catch (ignore: Exception) {
                // Any exception, including one from requireActivity or requireContext when no
                // longer attached, marks the list for reload.
                reload = true
            }
        }
    }

    // Runs inside onViewCreated's coroutine; a null cursor makes the !! throw, which the caller
    // catches.
    fun getMusic() {
        Log.e("Start", "Start Music")
        val folderIndex: HashMap<String, Int> = HashMap()
        var folderCount = 0
        // Gathered off the main thread and handed to the shared lists on it.
        val tracks = ArrayList<AudioModel>()
        val folders = ArrayList<ArrayList<AudioModel>>()
        // The order of this array fixes the column indices read below: 0 artist, 2 data, 3 display
        // name, 4 duration, 5 album; index 1 (title) is not read.
        val projection = arrayOf(
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM
        )
        val cursor = requireContext().contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null
        )
        try {
            while (cursor!!.moveToNext()) {
                val audioModel = AudioModel()
                // Duration is in milliseconds: 3725000 gives hour 1, minute 2, seconds 5, so
                // "01:02:05", while 185000 has no hours and gives "03:05".
                val duration = cursor.getLong(4)
                val seconds = (duration / 1000 % 60).toInt()
                val minute = (duration / (1000 * 60) % 60).toInt()
                val hour = (duration / (1000 * 60 * 60)).toInt()
                val durationText: String
                if (hour != 0) {
                    durationText = String.format("%02d:%02d:%02d", hour, minute, seconds)
                } else {
                    durationText = String.format("%02d:%02d", minute, seconds)
                }
                audioModel.aArtist = cursor.getString(0)
                audioModel.aAlbum = cursor.getString(5)
                audioModel.aPath = cursor.getString(2)
                audioModel.aName = cursor.getString(3)
                audioModel.aDuration = durationText
                // File.length returns 0 for a file that does not exist.
                audioModel.sizeInByte = File(audioModel.aPath!!).length().toString()
                // Name of the directory that directly contains the file
                val folder =
                    audioModel.aPath!!.substring(0, audioModel.aPath!!.lastIndexOf("/")).run {
                        substring(lastIndexOf("/") + 1)
                    }
                audioModel.folderName = folder
                // Tracks are grouped by the name of their immediate directory only, so two
                // directories with the same name share one group; folderIndex holds each group's
                // index in this scan's folders.
                if (folderIndex.containsKey(folder)) folders[folderIndex[folder]!!].add(audioModel) else {
                    val list = ArrayList<AudioModel>()
                    list.add(audioModel)
                    folders.add(list)
                    folderIndex[folder] = folderCount
                    folderCount++
                }
                tracks.add(audioModel)
            }
        } finally {
            // Closed also when a row throws, which the caller catches to rescan.
            cursor?.close()
        }
        // This runs off the main thread, so the lists are filled and the adapters updated on the
        // UI thread, where the adapters read them.
        requireActivity().runOnUiThread {
            // addAll appends, so the shared lists must be empty here, which the size-0 check in
            // onViewCreated and the clear in setUserVisibleHint both ensure.
            audioList.addAll(tracks)
            musicFolderList.addAll(folders)
            musicAdapter.updateList(audioList)
            musicAdapterFolder.updateList(musicFolderList)
        }
        // Logged right after posting, so it can come before the UI update has run.
        Log.e("Music", "End Music")
    }

}
