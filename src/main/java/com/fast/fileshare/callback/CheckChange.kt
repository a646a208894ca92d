/*
 * Listener told of a range from start to end and whether it was added.
 */
package com.fast.fileshare.callback

interface CheckChange {
    fun onCheckChange(start: Int,end:Int, isAdded: Boolean)
}
