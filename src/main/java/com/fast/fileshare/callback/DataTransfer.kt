/*
 * Takes incoming objects or byte chunks with a length, and failures; receiving may throw
 * IOException.
 */
package com.fast.fileshare.callback

import java.io.IOException

interface DataTransfer {
    @Throws(IOException::class)
    fun onDataReceived(data: Any)

    @Throws(IOException::class)
    fun onByteReceived(data: ByteArray, length: Int)
    fun onFailed()
}
