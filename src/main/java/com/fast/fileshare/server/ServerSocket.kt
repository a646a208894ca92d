/*
 * Runs the receiving end of a two-channel TCP link. One channel carries serialized objects on one
 * listening port, and the other carries raw bytes on a second port. receiveData and receiveByte
 * each accept a connection on their first call, then loop and hand every object or byte chunk to
 * the DataTransfer callback until their flag is cleared or the stream fails. sendData writes back
 * over the object channel, so receiveData must have accepted a connection first. close clears both
 * flags and closes the listeners and streams, which ends any blocked read with an exception.
 */
package com.fast.fileshare.server

import com.fast.fileshare.callback.DataTransfer
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException

class ServerSocket {

    /**
     * Binds port 8000 as soon as the object is constructed, so construction throws if the port is
     * already taken.
     */
    var serverSocket = java.net.ServerSocket(8000)
    /**
     * Created lazily by receiveByte on port 8001; once it is non-null, later calls skip the accept
     * step.
     */
    var byteServerSocket: java.net.ServerSocket? = null
    var socket: Socket? = null
    var byteSocket: Socket? = null
    var inputStream: ObjectInputStream? = null
    var byteInputStream: InputStream? = null
    var byteOutputStream: OutputStream? = null

    var outputStream: ObjectOutputStream? = null

    /**
     * The size of each read chunk; a single read may fill fewer bytes than this.
     */
    var bufferSize = 1024

    var receiveData: Boolean = true
    var receiveBytes = true


    fun receiveData(dataTransfer: DataTransfer) {
        // A connection is accepted only once, so later calls reuse the same streams. If the
        // listener is already closed, setup is skipped entirely.
        if (socket == null)
            if (!serverSocket.isClosed) {
                try {
                    socket = serverSocket.accept()
                    inputStream = MessageInputStream(socket!!.getInputStream())
                    outputStream = ObjectOutputStream(socket!!.getOutputStream())
                } catch (e: SocketException) {
                    e.printStackTrace()
                }
            }
        while (receiveData) {
            try {
                // Blocks until a whole object has arrived.
                val obj = inputStream!!.readObject()
                // Objects equal to -1 are dropped instead of being forwarded.
                if (obj != -1)
                    dataTransfer.onDataReceived(obj)
            } catch (e: SocketException) {
                e.printStackTrace()
                break
            } catch (e: IOException) {
                // The stream ended or broke, so no further object can be read from it.
                e.printStackTrace()
                break
            }
        }
    }


    fun receiveByte(dataTransfer: DataTransfer) {
        if (byteServerSocket == null)
            // Checks the object listener's state, so once close has run, no byte listener is
            // opened.
            if (!serverSocket.isClosed) {
                try {
                    byteServerSocket = java.net.ServerSocket(8001)
                    byteSocket = byteServerSocket!!.accept()
                    byteInputStream = byteSocket!!.getInputStream()
                    byteOutputStream = byteSocket!!.getOutputStream()
                } catch (e: SocketException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        while (receiveBytes) {
            try {
                // A fresh buffer on every pass means the callback can keep the array without it
                // being overwritten.
                val bytes = ByteArray(bufferSize)
                val read = byteInputStream!!.read(bytes)
                // -1: the sender closed the byte connection, so nothing more will arrive.
                if (read != -1)
                    // Only the first read bytes are valid; for example, a 300-byte read leaves
                    // entries 300 to 1023 as zeros.
                    dataTransfer.onByteReceived(bytes, read)
                else
                    break
            } catch (e: SocketException) {
                e.printStackTrace()
                break
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }

    }


    fun sendData(data: Any) {
        // The !! throws if receiveData has not yet opened the connection; the flush sends the
        // object at once instead of leaving it buffered.
        outputStream!!.writeObject(data)
        outputStream!!.flush()
    }


    fun close() {
        // Flags are cleared before the sockets close, so a loop that wakes up stops at its next
        // check.
        receiveBytes = false
        receiveData = false
        serverSocket.close()
        byteServerSocket?.close()
        byteSocket?.close()
        inputStream?.close()
    }


}
