@file:JvmName("VideoFragmentKt")

package com.fast.fileshare.fragment

import com.fast.fileshare.adapter.FolderAdapter
import com.fast.fileshare.adapter.VideoAdapter
import com.fast.fileshare.model.AudioModel

lateinit var videoAdapter: VideoAdapter

lateinit var videoAdapterFolder: FolderAdapter<AudioModel>


var videoList: ArrayList<AudioModel> = ArrayList()

/**
 * One inner list per folder, in order of first appearance.
 */
var videoListFolder: ArrayList<ArrayList<AudioModel>> = ArrayList()
