package com.fast.fileshare.callback

/**
 * Generic single-method callback that delivers one item of type T.
 */
interface Callback<T>{
    fun onCall(item:T)
}
