/*
 * Runs the sender's side of a Wi-Fi Direct share: it finds nearby peers, shows them in a grid,
 * connects to the tapped peer and then runs a short handshake over a client socket. onCreate sets
 * up the P2P manager, its channel and a P2PReceiver that is handed this activity in several
 * callback roles, and onResume starts peer discovery. Peers arrive in onClick(ArrayList), which
 * fills listConfig and deviceList at matching indices, and onClick(View) connects to the chosen
 * one. onFound opens a ClientSocket, and onCall sends START, METADATA and the file list while
 * another thread listens. onDataReceived answers RECEIVED with ACKNOWLEDGED and END, and on END it
 * opens TransferActivity with the list and the peer IP.
 */
package com.fast.fileshare.activity

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.wifi.WifiManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.Channel
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.OnClickListener
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fast.fileshare.R
import com.fast.fileshare.adapter.DeviceListAdapter
import com.fast.fileshare.broadcastreceiver.P2PReceiver
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.DataTransfer
import com.fast.fileshare.callback.DeviceFound
import com.fast.fileshare.callback.OnItemClick
import com.fast.fileshare.callback.P2PStates
import com.fast.fileshare.model.DeviceDetails
import com.fast.fileshare.model.Metadata
import com.fast.fileshare.server.ClientSocket
import com.fast.fileshare.utils.Const
import com.fast.fileshare.utils.MetaData
import com.fast.fileshare.utils.MetaData.ACKNOWLEDGED
import com.fast.fileshare.utils.MetaData.END
import com.fast.fileshare.utils.MetaData.METADATA
import com.fast.fileshare.utils.MetaData.RECEIVED
import com.fast.fileshare.utils.MetaData.START
import com.fast.fileshare.utils.RadarView
import com.fast.fileshare.utils.SelectedItems
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.Serializable
import pl.droidsonroids.gif.GifImageView

/**
 * Each implemented interface is a callback that this activity hands to the P2P receiver, the
 * client socket, the device adapter or the Wi-Fi P2P manager.
 */
class SelectDevice : AppCompatActivity(), ActionListener, OnItemClick<ArrayList<WifiP2pDevice>>,
    DeviceFound, P2PStates, Callback<ClientSocket>, DataTransfer, OnClickListener {

    /**
     * Holds the four Wi-Fi P2P broadcast actions added in onCreate, and onResume uses it to
     * register p2PReceiver.
     */
    private val intentFilter = IntentFilter()
    private lateinit var channel: Channel
    private lateinit var manager: WifiP2pManager
    private lateinit var p2PReceiver: P2PReceiver
    private lateinit var wifiManager: WifiManager
    /**
     * Filled by the sending thread in onCall with one Metadata per selected file, then passed to
     * TransferActivity when END arrives.
     */
    var list = ArrayList<Metadata>()
    /**
     * Set in onFound and forwarded as the IP_ADDRESS extra, so the next screen reaches the same
     * peer.
     */
    var ipAddress = ""
    var isShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_devices)
        val radarView = findViewById<RadarView>(R.id.radarView)
        radarView.start()
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        manager = getSystemService(WIFI_P2P_SERVICE) as WifiP2pManager
        // The channel is bound to mainLooper, so the manager's ActionListener callbacks run on the
        // UI thread.
        channel = manager.initialize(this@SelectDevice, mainLooper, null)
        p2PReceiver = P2PReceiver(
            manager,
            channel,
            this@SelectDevice,
            this@SelectDevice,
            false,
            this@SelectDevice,
            this@SelectDevice
        )
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Wi-Fi Direct needs the Wi-Fi radio, so it is switched on before any discovery.
        wifiManager.isWifiEnabled = true
        // deviceList is still empty at this point; the grid fills once onClick(ArrayList) receives
        // peers.
        findViewById<RecyclerView>(R.id.devices).adapter =
            DeviceListAdapter(deviceList, this@SelectDevice)
        // Peers are laid out three per row.
        findViewById<RecyclerView>(R.id.devices).layoutManager = GridLayoutManager(this@SelectDevice, 3)
    }

    public override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so P2P broadcasts are handled only while
        // the screen is in the foreground, and the two calls must stay paired.
        registerReceiver(p2PReceiver, intentFilter)
        // Without fine location permission, the method returns after registering the receiver and
        // discovery is never started.
        if (ActivityCompat.checkSelfPermission(
                this@SelectDevice,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // This activity is the listener, so the results go to its empty onSuccess and onFailure.
        manager.discoverPeers(channel, this@SelectDevice)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(p2PReceiver)
    }

    var listConfig = ArrayList<WifiP2pConfig>()
    var deviceList = ArrayList<DeviceDetails>()
    /**
     * Rebuilds listConfig and deviceList together, so index i in both always refers to the same
     * peer; onClick(View) relies on that shared position.
     */
    override fun onClick(item: ArrayList<WifiP2pDevice>) {
        // Both lists are cleared first, so a repeated peer report replaces the grid rather than
        // appending to it.
        listConfig.clear()
        deviceList.clear()
        item.forEach {
            val deviceDetails = DeviceDetails()
            deviceDetails.deviceIp = it.deviceAddress
            if (it.deviceName.lastIndexOf("-") == -1) {
                deviceDetails.deviceName = it.deviceName
            } else {
                // Keeps the text after the last dash, as the receiving side shows it, so
                // "DIRECT-xy-Kitchen" is shown as "Kitchen"; names without a dash are shown whole.
                deviceDetails.deviceName = it.deviceName.substring(it.deviceName.lastIndexOf("-") + 1)
            }
            // Each peer gets a connect config with push-button WPS, stored at the same index as
            // its DeviceDetails.
            val config = WifiP2pConfig()
            config.deviceAddress = it.deviceAddress
            config.wps.setup = WpsInfo.PBC
            listConfig.add(config)
            deviceList.add(deviceDetails)
        }
        // A new adapter is built on every peer update, rather than notifying the existing one.
        findViewById<RecyclerView>(R.id.devices).adapter = DeviceListAdapter(deviceList, this)
    }

    var clientSocket: ClientSocket? = null
    override fun onFound(deviceIP: String) {
        ipAddress = deviceIP
        clientSocket = ClientSocket()
        // This activity is passed as the callback, so onCall or onFailed follows once the socket
        // attempt ends.
        clientSocket!!.prepareSocket(deviceIP, this@SelectDevice, false)
    }

    override fun onCall(socket: ClientSocket) {
        // Reading and writing run on separate threads, so the blocking receive loop never holds up
        // the sends.
        val receiving = Runnable {
            socket.receiveData(this@SelectDevice)
        }
        val sending = Runnable {
            // The order on the wire is START, METADATA and then the whole list, each flushed at
            // once.
            socket.sendData(START)
            socket.flush()
            socket.sendData(METADATA)
            socket.flush()
            for ((_, value) in SelectedItems.map) {
                // A ticked folder's entry only keeps its box ticked; its files are entries of their own.
                if (File(value.filePath()).isDirectory) continue
                val byteArrayOutputStream = ByteArrayOutputStream()
                // The thumbnail is encoded as PNG, which is lossless, so the quality argument of 0
                // has no effect.
                value.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream)
                val metadata =
                    Metadata(
                        value.getSize().toDouble(),
                        byteArrayOutputStream.toByteArray(),
                        value.getName(),
                        value.filePath()
                    )
                list.add(metadata)
            }
            // The list goes out as one object, not one message per file.
            socket.sendData(list)
            socket.flush()
        }
        Thread(receiving).start()
        Thread(sending).start()
    }

    @Throws(IOException::class)
    override fun onDataReceived(data: Any) {
        // Objects that are not MetaData, such as other payloads, are ignored here.
        if (data is MetaData) {
            when (data) {
                START -> {
                    Log.e("Status", "Transfer Started")
                }
                METADATA -> {
                    Log.e("Status", "MetaData Started Receiving")
                }
                RECEIVED -> {
                    Log.e("Status", "Data Received at other side")
                    // Both replies are sent from a fresh thread, ACKNOWLEDGED first and then END,
                    // so they do not block the caller of onDataReceived.
                    Thread {
                        clientSocket!!.sendData(ACKNOWLEDGED)
                        clientSocket!!.sendData(END)
                    }.start()
                }
                ACKNOWLEDGED -> {
                    Log.e("Status", "Acknowledged")
                }
                END -> {
                    Log.e("Status", "Transfer Completed")
                    // The ArrayList is cast to Serializable so it can travel as an Intent extra,
                    // and IS_SENDER marks this side as the sender.
                    startActivity(
                        Intent(this@SelectDevice, TransferActivity::class.java)
                            .putExtra(Const.BUNDLE, list as Serializable)
                            .putExtra(Const.IS_SENDER, true)
                            .putExtra(Const.IP_ADDRESS, ipAddress)
                    )
                    // The handshake socket is closed before the screen finishes, and onDestroy
                    // closes it again through a null-safe call.
                    clientSocket!!.closeSocket()
                    finish()
                }
            }
        }
    }

    /**
     * Raw byte chunks get no handling on this screen.
     */
    override fun onByteReceived(data: ByteArray, length: Int) {}

    /**
     * Both are the listener callbacks for discoverPeers and do nothing.
     */
    override fun onSuccess() {}
    override fun onFailure(reason: Int) {}

    /**
     * Asks Play services whether the device's location settings allow a low-power request with a
     * 1000 ms interval. If they do not but can be resolved, it shows the system dialog with
     * request code 2000.
     */
    protected fun enableLocationSettings() {
        val locationRequest = LocationRequest.create()
            .setInterval(1000)
            .setFastestInterval(100)
            .setPriority(LocationRequest.PRIORITY_LOW_POWER)
        val builder =
            LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val result =
            LocationServices.getSettingsClient(this@SelectDevice)
                .checkLocationSettings(builder.build())
        result.addOnSuccessListener(this@SelectDevice,
            OnSuccessListener<LocationSettingsResponse> { })

        result.addOnFailureListener(this@SelectDevice,
            OnFailureListener { e ->
                if (e is ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        e.startResolutionForResult(this@SelectDevice, 2000)
                    } catch (sendEx: IntentSender.SendIntentException) {
                        // Ignore the error.
                    }
                }
            })
    }

    /**
     * Shows the rocket animation and status text, then reads the tapped row's index view to pick
     * its config from listConfig. For example, a tapped view reading "2" connects to
     * listConfig[2].
     */
    override fun onClick(view: View?) {
        findViewById<GifImageView>(R.id.rocket).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text).visibility = View.VISIBLE
        // The clicked item's index view holds its position in listConfig
        manager.connect(
            channel,
            listConfig[(view as LinearLayout).findViewById<TextView>(R.id.index).text.toString()
                .toInt()],
            object : ActionListener {
                override fun onSuccess() {
                    Log.e("Discovered", "Connection Success")
                }

                // A failed connect is only logged and the rocket stays visible.
                override fun onFailure(reason: Int) {
                    Log.e("Discovered", "Connection Failed")
                }
            })
    }

    /**
     * The Wi-Fi state and error callbacks from the receiver are left empty here.
     */
    override fun wifiDisabled() {}
    override fun wifiEnabled() {}
    override fun onError() {}

    // The client socket could not reach the receiver.
    override fun onFailed() {
        // The toast is posted with runOnUiThread because this callback can come from a socket
        // thread.
        runOnUiThread { Toast.makeText(this, "Connection failed", Toast.LENGTH_LONG).show() }
    }

    // The handshake socket and its receiving thread end with the screen.
    override fun onDestroy() {
        super.onDestroy()
        // clientSocket stays null if onFound never ran, so the null-safe call skips the close in
        // that case.
        clientSocket?.closeSocket()
    }

}
