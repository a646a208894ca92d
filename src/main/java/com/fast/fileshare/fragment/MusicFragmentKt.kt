@file:JvmName("MusicFragmentKt")

package com.fast.fileshare.fragment

import com.fast.fileshare.adapter.FolderAdapter
import com.fast.fileshare.adapter.MusicAdapter
import com.fast.fileshare.model.AudioModel

/**
 * Top-level state is shared by every MusicFragment and must be assigned in onCreateView before
 * use.
 */
lateinit var musicAdapter: MusicAdapter
lateinit var musicAdapterFile: FolderAdapter<AudioModel>
val musicFolderList = ArrayList<ArrayList<AudioModel>>()
var audioList = ArrayList<AudioModel>()
