/*
 * Passes one value of type T to the listener, such as a list of peers.
 */
package com.fast.fileshare.callback

interface OnItemClick<T> {
    fun onClick(item: T)
}
