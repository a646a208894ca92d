/*
 * Media kinds that FolderAdapter switches on to pick thumbnail loading and the count label.
 */
package com.fast.fileshare.adapter

enum class MEDIA{
        IMAGE,
        VIDEO,
        MUSIC
    }
