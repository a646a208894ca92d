/*
 * Runs the receiving side of a Wi-Fi Direct transfer. onCreate starts the project's ServerSocket
 * on its own thread with this activity as the DataTransfer callback, then removes any existing
 * group and creates a new one. Once the group exists, requestGroupInfo shows the part of its
 * network name after the last dash so the sender can pick it. The P2PReceiver is registered only
 * between onResume and onPause. onDataReceived stores the metadata list and replies RECEIVED, and
 * on END opens TransferActivity as receiver and closes this screen.
 */
package com.fast.fileshare.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.fast.fileshare.R
import com.fast.fileshare.broadcastreceiver.P2PReceiver
import com.fast.fileshare.callback.DataTransfer
import com.fast.fileshare.callback.DeviceFound
import com.fast.fileshare.callback.P2PStates
import com.fast.fileshare.model.Metadata
import com.fast.fileshare.server.ServerSocket
import com.fast.fileshare.utils.Const
import com.fast.fileshare.utils.MetaData
import java.lang.reflect.Method
import pl.bclogic.pulsator4droid.library.PulsatorLayout

class DiscoverableDevice : AppCompatActivity(), DeviceFound, P2PStates, DataTransfer {
    /**
     * Assigned on the thread started in onCreate before receiveData is called, so it is set by the
     * time onDataReceived runs; onDestroy may still find it null.
     */
    var serverSocket: ServerSocket? = null
    private lateinit var channel: WifiP2pManager.Channel
    private lateinit var manager: WifiP2pManager

    private lateinit var p2PReceiver: P2PReceiver
    private val intentFilter = IntentFilter()

    private lateinit var wifiManager: WifiManager

    /**
     * Holds the last metadata list received; it is passed to TransferActivity on END, and stays
     * empty if END comes first.
     */
    var items:ArrayList<Metadata> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discoverable)

        findViewById<PulsatorLayout>(R.id.pulsarLayout).start()

        Thread {
            serverSocket = ServerSocket()
            serverSocket!!.receiveData(this)
        }.start()


        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)

        manager = getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // Initialized with the main looper, so channel callbacks such as the group listeners run
        // on the main thread.
        channel = manager.initialize(this, mainLooper, null)

        p2PReceiver = P2PReceiver(
            wifiP2pManager= manager,
            channel= channel,
            activity= this,
            onItemClick= null,
            isServer= true,
            deviceFound = this,
            p2PStates = this
        )

        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Drop any existing group before creating a fresh one
        manager.requestGroupInfo(channel, object : GroupInfoListener {
            override fun onGroupInfoAvailable(group: WifiP2pGroup?) {

                // If removal fails, only a toast appears and createGroup is never called, so no
                // new group is made.
                if (group != null) {
                    manager.removeGroup(
                        channel,
                        object : ActionListener {
                            override fun onFailure(reason: Int) {
                                Toast.makeText( applicationContext, "Remove Group Failed", Toast.LENGTH_LONG
                                ).show()
                            }

                            override fun onSuccess() {

                                createGroup()

                            }
                        })
                } else {
                    createGroup()
                }
            }
        })

    }

    fun createGroup() {
        manager.createGroup(channel, object : ActionListener {
            override fun onSuccess() {

                requestGroupInfo()

            }

            override fun onFailure(reason: Int) {
                Toast.makeText( this@DiscoverableDevice, "Server start failure", Toast.LENGTH_LONG  ).show()
            }
        })


    }

    /**
     * Asks for group info on a new thread; while the group is null it calls itself again, each
     * time on a fresh thread and with no delay, until a group is reported.
     */
    fun requestGroupInfo()
    {


            Thread {

                manager.requestGroupInfo(channel, object : GroupInfoListener {
                    override fun onGroupInfoAvailable(group: WifiP2pGroup?) {

                        if (group != null) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    // Keeps the text after the last dash of the network name:
                                    // DIRECT-xy-Phone shows Phone, and a name with no dash shows
                                    // whole because lastIndexOf returns -1.
                                    findViewById<AppCompatTextView>(R.id.deviceName).text = "Please Select\n\n"+group.networkName.substring(group.networkName.lastIndexOf("-")+1)+"\n\n from sender's device"
                                }

                            })

                        }
                        else
                        {
                            requestGroupInfo()
                        }

                    }
                })

            }.start()


    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Removes the group created in onCreate when leaving; both outcomes are ignored.
        manager.removeGroup(
            channel,
            object : ActionListener {
                override fun onFailure(reason: Int) {

                }

                override fun onSuccess() {


                }
            })
    }


    override fun onResume() {
        super.onResume()

        // Registered here and unregistered in onPause, so P2P broadcasts are handled only while
        // the screen is in the foreground.
        registerReceiver(p2PReceiver, intentFilter)


    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(p2PReceiver)
    }

    override fun onFound(deviceIP: String) {

    }

    override fun wifiEnabled() {

    }

    override fun wifiDisabled() {

    }

    /**
     * MetaData values are protocol signals, and only END acts beyond logging; an ArrayList is
     * taken as the metadata list; byte arrays are ignored here.
     */
    override fun onDataReceived(data: Any) {

        if (data is MetaData)
        {
            when(data)
            {
                MetaData.START ->
                {
                    Log.e("Status","Transfer Started")
                }
               MetaData.METADATA ->
               {
                   Log.e("Status","MetaData Started Receiving")
               }
                MetaData.RECEIVED ->
                {
                    Log.e("Status","Data Received at other side")
                }
               MetaData.ACKNOWLEDGED -> Log.e("Status","Acknowledged")
                MetaData.END ->
                {
                    // Replies END to the sender on this socket's own thread, before the socket
                    // closes. It then opens TransferActivity as receiver with the stored list and
                    // an empty IP, and closes this socket.
                    serverSocket!!.sendData(MetaData.END)
                    Log.e("Status","Transfer Completed")

                    startActivity(Intent(this, TransferActivity::class.java)
                        .putExtra(Const.BUNDLE, items)
                        .putExtra(Const.IS_SENDER, false)
                        .putExtra(Const.IP_ADDRESS, "")
                    )
                    serverSocket!!.close()
                    finish()
                }
                else -> {}
            }
        }
        else if (data is ArrayList<*>)
        {
            // The cast is unchecked, so any ArrayList is stored as a Metadata list. RECEIVED is
            // sent back on a new thread rather than on the caller's.
            items = data as ArrayList<Metadata>
            Log.e("Status","Meta data received$data")
            Thread{
                serverSocket!!.sendData(MetaData.RECEIVED)
            }.start()


        }
        else if (data is ByteArray)
        {

        }


    }

    override fun onByteReceived(data: ByteArray, length: Int) {

    }

    override fun onError() {

    }

    override fun onFailed() {

    }

    fun openWifiDirectChannel(name: String) {
        try {
            // setDeviceName is hidden API, so it is called via reflection
            val setDeviceName: Method = manager.javaClass.getMethod("setDeviceName",
                WifiP2pManager.Channel::class.java, String::class.java,
                WifiP2pManager.ActionListener::class.java)
            // Any failure finding or invoking the method is caught and printed, and the listener
            // only logs the outcome.
            setDeviceName.invoke(manager, channel, name, object : ActionListener {
                override fun onSuccess() {
                    Log.e("Successs", "name changed")
                }

                override fun onFailure(reason: Int) {
                    Log.e("Successs", "name failed")
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The socket stays open while another app covers the screen, and closes when it is left.
        serverSocket?.close()
    }

}
