package com.fast.fileshare.callback

/**
 * Generic callback that delivers one item of type T, or tells that the item could not be had.
 */
interface Callback<T>{
    fun onCall(item:T)

    /** Does nothing unless the receiver overrides it. */
    fun onFailed() {}
}
