/*
 * Runs one side of a peer-to-peer file transfer and shows its progress. The sender connects a
 * ClientSocket to the given IP address. For each file in order it sends START, spins until
 * ACKNOWLEDGED, streams the file, spins until RECEIVED, records the file in DBHelper and sends
 * END. The receiver opens a ServerSocket, listens for control messages and raw bytes on separate
 * threads, writes bytes into a file it creates on demand and answers RECEIVED once the declared
 * size is reached. A UI loop reads the shared index and byte counters every 250 ms, and after the
 * last file either side closes its socket, leaves the Wi-Fi Direct group and shows a dialog.
 */
package com.fast.fileshare.activity

import android.app.Dialog
import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.fast.fileshare.R
import com.fast.fileshare.adapter.TransferAdapter
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.DataTransfer
import com.fast.fileshare.model.DataChunk
import com.fast.fileshare.model.Metadata
import com.fast.fileshare.server.ClientSocket
import com.fast.fileshare.server.ServerSocket
import com.fast.fileshare.utils.Const
import com.fast.fileshare.utils.DBHelper
import com.fast.fileshare.utils.MetaData
import kotlinx.android.synthetic.main.activity_transfer.*
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Both socket types report control messages and raw bytes to this activity through DataTransfer,
 * and the sender's ClientSocket reports whether its connection succeeded through onCall or
 * onFailed.
 */
class TransferActivity : AppCompatActivity(),
    DataTransfer, Callback<ClientSocket> {
    private var serverSocket: ServerSocket? = null
    private var clientSocket: ClientSocket? = null
    /**
     * Files to move, in transfer order; the per-file arrays and index all refer to positions in
     * this list.
     */
    internal var list: ArrayList<Metadata> = ArrayList()

    //Index of the file currently being transferred
    private var index = 0
    /**
     * Open only on the receiver while a file is in progress and null between files, which is how
     * onByteReceived knows to create the next file.
     */
    private var outputStream: OutputStream? = null
    private lateinit var manager: WifiP2pManager
    private lateinit var channel: WifiP2pManager.Channel
    /**
     * These flags are volatile so a spin loop on one thread sees a write made by a socket's
     * listener thread; each wait flag is reset after use so the next file waits for a fresh
     * message.
     */
    @Volatile
    private var isAcknowledgementReceived = false
    @Volatile
    private var isReceived = false
    private var isSender = false
    @Volatile
    private var isServerSocketInitialized = false
    @Volatile
    private var clientConnected = false
    @Volatile
    private var connectionFailed = false
    /**
     * Bytes moved so far for each file, counted as sent on the sender and as written on the
     * receiver; sized to the list in onCreate.
     */
    private lateinit var bytesReceived: LongArray
    private lateinit var previousBytes: LongArray
    private lateinit var wifiManager: WifiManager
    private var ipAddress = ""
    /**
     * Running byte total for the speed display; the UI loop compares it with
     * previousBytesForSpeed, its value at the previous tick.
     */
    internal var currentBytesForSpeed = 0
    internal var previousBytesForSpeed = 0
    lateinit var db: DBHelper
    private lateinit var transferAdapter: TransferAdapter

    internal var bytesInMb = (1024 * 1024).toDouble()
    /**
     * Read size on the sender, so each sendByte call carries at most 1024 bytes.
     */
    private var bufferSize = 1024

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        manager = getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        db = DBHelper(applicationContext)

        // The list is read before the counter arrays are built so that each file gets exactly one
        // slot.
        list = intent.getSerializableExtra(Const.BUNDLE) as ArrayList<Metadata>
        bytesReceived = LongArray(list.size) { 0 }
        channel = manager.initialize(this, mainLooper, null)
        previousBytes = LongArray(list.size) { 0 }
        isSender = intent.getBooleanExtra(Const.IS_SENDER, false)
        // The non-null assertion means the intent must carry IP_ADDRESS for both roles, though
        // only the sender's ClientSocket uses it.
        ipAddress = intent.getStringExtra(Const.IP_ADDRESS)!!
        transferAdapter = TransferAdapter(list)
        recyclerView.adapter = transferAdapter
        // startReceivingData opens the socket for this role; the send thread started next does
        // work only on the sender, waiting for clientConnected before its first message.
        startReceivingData()
        prepareAndStartSendingData()
        val handler = Handler()
        // The UI refresh loop reads counters that the transfer threads keep changing, so each tick
        // shows a snapshot.
        handler.post(object : Runnable {
            override fun run() {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        for (i in list.indices) {

                            // Only bound rows have a view holder, so off-screen rows are skipped
                            // and are drawn at a later tick; a 2 MB file with 512 KB counted shows
                            // 25 percent.
                            if (recyclerView.findViewHolderForAdapterPosition(i) != null) {
                                recyclerView.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<ProgressBar>(R.id.progressBar).progress =
                                        ((bytesReceived[i] / (list[i].size!! + 0.0)) * 100).toInt()

                                recyclerView.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<AppCompatTextView>(R.id.size).text =
                                        "Transferred " + String.format(
                                            "%.2f",
                                            bytesReceived[i] / bytesInMb
                                        ) + "MB of" + String.format(
                                            "%.2f",
                                            (list[i].size!! / bytesInMb).toFloat()
                                        ) + " MB"
                            }
                            previousBytes[i] = bytesReceived[i]
                        }
                        //updating total mb transferred
                        var totalMbTransferred = 0L
                        for (i in list.indices) {
                            totalMbTransferred += bytesReceived[i]
                            totalTransfer.text =
                                    String.format("%.2f", totalMbTransferred / bytesInMb) + " MB"
                        }

                        //updating speed
                        tvSpeed.text = String.format(
                            "%.2f",
                            4 * 1024 * ((currentBytesForSpeed - previousBytesForSpeed) / bytesInMb)
                        ) + " KB/s"
                        // The speed is bytes per 250 ms tick scaled to KB/s: a delta of 262144
                        // bytes is 0.25 MB, times 1024 gives 256 KB, times 4 ticks per second
                        // gives 1024 KB/s. Storing the current total makes the next tick measure
                        // only its own delta.
                        previousBytesForSpeed = currentBytesForSpeed

                    }
                })
                // Reposts itself, so the refresh repeats every 250 ms until the screen is destroyed.
                if (!isDestroyed) handler.postDelayed(this, 250)
            }
        })
    }

    private fun prepareAndStartSendingData() {
        Thread(Runnable {
            for (metadata in list) {
                // On the receiver the loop exits on its first pass, so this thread does nothing
                // there; an empty list skips the loop entirely.
                if (!isSender)
                    break
                //waiting for clientSocket to connect; a failed connection ends this thread
                while (!clientConnected) if (connectionFailed) return@Runnable
                // START opens the per-file handshake; the ACKNOWLEDGED reply reaches
                // onDataReceived through the client receive loop started in onCall.
                clientSocket!!.sendData(MetaData.START)
                Log.e("Status", "START SEND")
                //waiting for the receiver to acknowledge
                while (!isAcknowledgementReceived);
                // The flag is cleared before streaming so the next file blocks until a new
                // ACKNOWLEDGED arrives.
                isAcknowledgementReceived = false
                val file = File(metadata.filePath!!)
                val inputStream = FileInputStream(file)
                val buffer = ByteArray(bufferSize)
                var read = inputStream.read(buffer)
                // The loop stops when read returns -1 at end of file. An empty file sends no
                // bytes, and the receiver completes it as soon as it handles START.
                while (read > 0) {
                    currentBytesForSpeed += read
                    // index names the file for both progress and the handshake; it advances only
                    // after the receiver confirms the whole file.
                    bytesReceived[index] += read.toLong()
                    clientSocket!!.sendByte(buffer, read)
                    read = inputStream.read(buffer, 0, bufferSize)
                }
                inputStream.close()

                while (!isReceived);
                // isReceived comes from RECEIVED, which the receiver sends when its byte count
                // equals the declared size; clearing it here makes the next file wait for its own
                // confirmation.
                isReceived = false
                db.insert(metadata.filePath, Const.IS_SENDER)
                // index advances before END is sent; once it equals the list size, every file has
                // been confirmed and the transfer ends.
                index++

                clientSocket!!.sendData(MetaData.END)
                if (index == list.size) {
                    showDoneDialog()
                }
            }
        }).start()
    }

    private fun startReceivingData() {
        if (isSender) {
            Thread(Runnable {
                // The connection attempt runs off the main thread and reports back to this
                // activity through onCall on success or onFailed.
                clientSocket = ClientSocket()
                clientSocket!!.prepareSocket(ipAddress, this, true)
            }).start()
        } else {
            Thread(Runnable {
                serverSocket = ServerSocket()
                // The flag is raised only after the ServerSocket constructor returns, so the two
                // listener threads below never reach a null serverSocket.
                isServerSocketInitialized = true
            }).start()
            // Bytes and control messages each get their own blocking listener thread, so a message
            // such as START can arrive while no bytes are flowing.
            Thread(Runnable {
                while (!isServerSocketInitialized);
                serverSocket!!.receiveByte(this)
            }).start()

            Thread(Runnable {
                while (!isServerSocketInitialized);
                serverSocket!!.receiveData(this)
            }).start()
        }
    }


    override fun onDataReceived(data: Any) {
        when (data) {
            is MetaData -> when (data) {
                MetaData.START -> {
                    Log.e("Status", "Start")
                    if (!isSender)
                        // The reply is sent from a new thread instead of the thread that delivered
                        // START.
                        Thread(Runnable {
                            serverSocket!!.sendData(MetaData.ACKNOWLEDGED)
                            Log.e("Status", "Acknowledged SEND")
                            // An empty file has no bytes to wait for: it is complete at once.
                            if (list[index].size == 0.0) onByteReceived(ByteArray(0), 0)
                        }).start()

                }
                MetaData.METADATA -> {
                    Log.e("Status", "MetaData Started Receiving")
                }

                // Releases the sender thread waiting after it has streamed the current file.
                MetaData.RECEIVED -> {
                    Log.e("Status", "Data Received at other side")
                    isReceived = true
                }
                MetaData.ACKNOWLEDGED -> {
                    Log.e("Status", "Acknowledged")
                    isAcknowledgementReceived = true
                }
                MetaData.END -> {
                    Log.e("Status", "END")
                }
                else -> {
                }
            }
            is DataChunk -> {
                // This branch counts and writes into the stream that is already open; opening the
                // next file and checking for completion happen only in onByteReceived.
                bytesReceived[index] += data.length.toLong()
                outputStream!!.write(data.byteArray, 0, data.length)
            }
        }
    }

    /**
     * Receiver side. The output file opens lazily on the first chunk. A file counts as complete
     * only when its byte count exactly equals its declared size.
     */
    override fun onByteReceived(data: ByteArray, length: Int) {
        // Completion needs exact equality: a declared size of 2048.0 with chunks of 1024 and 1024
        // reaches 2048 on the second chunk and closes the file there.
        bytesReceived[index] += length.toLong()
        currentBytesForSpeed += length
        if (outputStream == null) {
            initializeFile()
        }
        outputStream!!.write(data, 0, length)
        if (bytesReceived[index] == list[index].size!!.toLong()) {
            outputStream!!.flush()
            outputStream!!.close()
            // RECEIVED lets the sender record the file and move on to the next one.
            serverSocket!!.sendData(MetaData.RECEIVED)
            Log.e("Status", "Acknowledged Send")
            // Clearing the stream makes the next chunk open the next file through initializeFile.
            outputStream = null
            index++
            if (index == list.size)
                showDoneDialog()
            Log.e("Status", "Transfer Completed")
        }
    }

    override fun onCall(item: ClientSocket) {
        clientConnected = true
        // Starts the client's receive loop so ACKNOWLEDGED and RECEIVED from the receiver reach
        // onDataReceived; the wait flags in the send thread depend on it.
        clientSocket!!.receiveData(this)
    }

    /**
     * The client socket could not reach the receiver: the sending thread stops waiting and the
     * user is told.
     */
    override fun onFailed() {
        // Ends the send thread's wait for clientConnected.
        connectionFailed = true
        runOnUiThread { Toast.makeText(this, "Connection failed", Toast.LENGTH_LONG).show() }
    }

    fun initializeFile() {
        val file: File
        // Keeps only the last path component, so "docs/report.docx" becomes "report.docx".
        val name = File(list[index].name!!).name
        // Branches are tested in order and match any substring, so the first match wins:
        // "report.docx" matches ".doc" under Documents, and "song.mp3.zip" lands in Music because
        // Music is checked before Archive.
        when {
            list[index].name!!.contains(".mp3")
                    || list[index].name!!.contains(".wav")
                    || list[index].name!!.contains(".aax")
                    || list[index].name!!.contains(".awb")
                    || list[index].name!!.contains(".m4a")
                    || list[index].name!!.contains(".oga")
                    || list[index].name!!.contains(".wma")
                    || list[index].name!!.contains(".ogg")->
                file = File(
                    Environment.getExternalStorageDirectory().absolutePath + "/Fast/Music/" + name
                )

            list[index].name!!.contains(".mp4")
                    || list[index].name!!.contains(".mov")
                    || list[index].name!!.contains(".wmv")
                    || list[index].name!!.contains(".flv")
                    || list[index].name!!.contains(".avi")
                    || list[index].name!!.contains(".avchd")
                    || list[index].name!!.contains(".webm")
                    || list[index].name!!.contains(".mkv") ->
                file = File(
                    Environment.getExternalStorageDirectory().absolutePath + "/Fast/Video/" + name
                )


            list[index].name!!.contains(".jpg")
                    || list[index].name!!.contains(".jpeg")
                    || list[index].name!!.contains(".bmp")
                    || list[index].name!!.contains(".png")
                    || list[index].name!!.contains(".svg")
                    || list[index].name!!.contains(".gif")
                    || list[index].name!!.contains(".raw")

                    ->
                file = File(
                    Environment.getExternalStorageDirectory().absolutePath + "/Fast/Image/" + name
                )

            list[index].name!!.contains(".zip")
                    || list[index].name!!.contains(".tar")
                    || list[index].name!!.contains(".7z")
                    || list[index].name!!.contains(".rar")
                    || list[index].name!!.contains(".tar.gz")
                    || list[index].name!!.contains(".jar")
                    || list[index].name!!.contains(".iso")
                    || list[index].name!!.contains(".exe")
                    || list[index].name!!.contains(".deb")
                    || list[index].name!!.contains(".bzip")
                    || list[index].name!!.contains(".7zip")
            -> file = File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Archive/" + name
            )

            list[index].name!!.contains(".pdf")
                    || list[index].name!!.contains(".doc")
                    || list[index].name!!.contains(".docx")
                    || list[index].name!!.contains(".ppt")
                    || list[index].name!!.contains(".pptx")
                    || list[index].name!!.contains(".xls")
                    || list[index].name!!.contains(".xlsx")
                    || list[index].name!!.contains(".pdf")
                    || list[index].name!!.contains(".odt")
                    || list[index].name!!.contains(".txt")
                    || list[index].name!!.contains(".html")
                    || list[index].name!!.contains(".htm")
                    || list[index].name!!.contains(".ods")


            -> file = File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Documents/" + name
            )

            list[index].name!!.contains(".apk")
            -> file = File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Apk/" + name
            )

            else -> {
                // A name matching none of the lists goes under Others.
                file = File(
                    Environment.getExternalStorageDirectory().absolutePath + "/Fast/Others/" + name
                )
            }

        }
        // The path is recorded as received before the stream is opened.
        db.insert(file.path, Const.IS_RECEIVER)
        outputStream = FileOutputStream(file)
    }


    /**
     * Runs on whichever transfer thread finished the last file, so the UI work below is posted to
     * the main thread.
     */
    fun showDoneDialog() {
        if (isSender)
            clientSocket!!.closeSocket()
        else
            serverSocket!!.close()
        // Leaves the Wi-Fi Direct group; the listener ignores both success and failure.
        manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {

            }

            override fun onFailure(reason: Int) {
            }

        })
        runOnUiThread {
            // Wi-Fi is turned off before the done dialog appears.
            wifiManager.setWifiEnabled(false)
            val dialog = Dialog(this@TransferActivity)
            dialog.setContentView(
                LayoutInflater.from(baseContext).inflate(R.layout.dialog_done, null)
            )
            dialog.show()
        }
    }
}
