/*
 * Connects to a peer over up to two TCP sockets: an object channel on port 8000 and, when asked, a
 * raw byte channel on port 8001. prepareSocket opens both on a background thread. It hands this
 * instance to the callback only once both are open, so the send, flush and receive methods should
 * wait for that callback. receiveData then reads objects until the socket closes or a read fails,
 * and closeSocket shuts both sockets.
 */
package com.fast.fileshare.server

import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.DataTransfer
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException

class ClientSocket {
    var outputStream: ObjectOutputStream? = null
    var inputStream: ObjectInputStream? = null
    var byteOutputStream: OutputStream? = null
    var byteInputStream: InputStream? = null
    var socket: Socket? = null
    var byteSocket: Socket? = null

    fun prepareSocket(ipAddress: String, callback: Callback<ClientSocket>, enableByteTransfer: Boolean) {
        Thread {

            // The connection attempt starts one second after the new thread begins.
            Thread.sleep(1000L)

            try {
                // Byte Socket
                if (enableByteTransfer) {
                    byteSocket = Socket(ipAddress, 8001)
                    byteOutputStream = byteSocket!!.getOutputStream()
                    byteInputStream = byteSocket!!.getInputStream()
                }

                // Object Socket
                socket = Socket(ipAddress, 8000)
                outputStream = ObjectOutputStream(socket!!.getOutputStream())
                inputStream = MessageInputStream(socket!!.getInputStream())
            } catch (e: IOException) {
                // The peer can't be reached: what was opened is closed and the caller is told.
                e.printStackTrace()
                closeSocket()
                callback.onFailed()
                // Returning here skips onCall, so the caller gets exactly one of the two
                // callbacks.
                return@Thread
            }

            // result
            callback.onCall(this)
        }.start()
    }

    /**
     * listen
     */
    fun receiveData(dataTransfer: DataTransfer) {
        // Blocks the calling thread, and every object read is passed on unless it equals -1.
        while (!socket!!.isClosed) {
            try {
                val result = inputStream!!.readObject()
                if (result != -1) {
                    dataTransfer.onDataReceived(result)
                }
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

    /**
     * bytes
     */
    @Throws(IOException::class)
    fun sendByte(data: ByteArray, length: Int) {
        // Only the first length bytes of data are sent, and this fails unless byte transfer was
        // enabled.
        byteOutputStream!!.write(data, 0, length)
    }

    /**
     * objects
     */
    fun sendData(data: Any) {
        outputStream!!.writeObject(data)
    }

    fun flush() {
        // Objects written by sendData may stay buffered until this is called.
        outputStream!!.flush()
    }

    /**
     * close
     */
    @Throws(IOException::class)
    fun closeSocket() {
        byteSocket?.close()
        socket?.close()
    }

}
