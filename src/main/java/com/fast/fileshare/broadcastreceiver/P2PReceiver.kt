/*
 * Turns Wi-Fi Direct system broadcasts into calls on the callbacks given to the constructor. A
 * peer change asks the manager for the current peers and passes them on as a list. A state change
 * reports whether peer-to-peer Wi-Fi is on. A connection change either fetches the group's
 * connection info or reports an error. Manager answers arrive later through listeners, not inside
 * onReceive itself.
 */
package com.fast.fileshare.broadcastreceiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager

import com.fast.fileshare.callback.DeviceFound
import com.fast.fileshare.callback.OnItemClick
import com.fast.fileshare.callback.P2PStates

/**
 * isServer decides whether a made connection is passed on to deviceFound. onItemClick may be null,
 * and then fetched peer lists are dropped.
 */
public class P2PReceiver(
    var wifiP2pManager: WifiP2pManager,
    var channel: WifiP2pManager.Channel,
    var activity: Activity,
    var onItemClick: OnItemClick<ArrayList<WifiP2pDevice>>?,
    var isServer: Boolean,
    var deviceFound: DeviceFound,
    var p2PStates: P2PStates
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent!!.action) {

            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                wifiP2pManager.requestPeers(channel, object : WifiP2pManager.PeerListListener {
                    override fun onPeersAvailable(peers: WifiP2pDeviceList?) {
                        val deviceList = peers!!.deviceList
                        // The device collection is copied into a new ArrayList, the type
                        // OnItemClick is declared with here.
                        val devices = ArrayList<WifiP2pDevice>()
                        for (device in deviceList) {
                            devices.add(device)
                        }
                        if (onItemClick != null) {
                            this@P2PReceiver.onItemClick!!.onClick(devices)
                        }
                    }
                })
            }
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // A missing extra yields -1, which is not the enabled value, so it is reported as
                // disabled.
                val state = intent.getIntExtra(
                    WifiP2pManager.EXTRA_WIFI_STATE, -1
                )
                if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    p2PStates.wifiDisabled()
                } else {
                    p2PStates.wifiEnabled()
                }
            }
            // Changes to this device's own details are received but not acted on.
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {

            }
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                val networkInfo = intent.getParcelableExtra<NetworkInfo>(
                    WifiP2pManager.EXTRA_NETWORK_INFO
                )!!
                // Any broadcast for a link that is not connected, including a dropped group, is
                // reported through onError.
                if (networkInfo.isConnected) {

                    wifiP2pManager.requestConnectionInfo(
                        channel,
                        object : WifiP2pManager.ConnectionInfoListener {
                            override fun onConnectionInfoAvailable(info: WifiP2pInfo?) {
                                // Only the client side reports the group owner's address, as a
                                // textual IP. On the server side the info is ignored.
                                if (!isServer) {
                                    deviceFound.onFound(info!!.groupOwnerAddress.hostAddress)
                                }
                            }
                        })
                } else {
                    deviceFound.onError()
                }
            }
        }
    }
}
