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

            Thread.sleep(1000L)

            // Byte Socket
            if (enableByteTransfer) {
                byteSocket = Socket(ipAddress, 8001)
                byteOutputStream = byteSocket!!.getOutputStream()
                byteInputStream = byteSocket!!.getInputStream()
            }

            // Object Socket
            socket = Socket(ipAddress, 8000)
            outputStream = ObjectOutputStream(socket!!.getOutputStream())
            inputStream = ObjectInputStream(socket!!.getInputStream())

            // result
            callback.onCall(this)
        }.start()
    }

    /**
     * listen
     */
    fun receiveData(dataTransfer: DataTransfer) {
        while (!socket!!.isClosed) {
            try {
                val result = inputStream!!.readObject()
                if (result != -1) {
                    dataTransfer.onDataReceived(result)
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * bytes
     */
    @Throws(IOException::class)
    fun sendByte(data: ByteArray, length: Int) {
        byteOutputStream!!.write(data, 0, length)
    }

    /**
     * objects
     */
    fun sendData(data: Any) {
        outputStream!!.writeObject(data)
    }

    fun flush() {
        outputStream!!.flush()
    }

    /**
     * close
     */
    @Throws(IOException::class)
    fun closeSocket() {
        byteSocket?.close()
        socket!!.close()
    }

}
