package com.fast.fileshare.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import com.fast.fileshare.callback.P2PStates

/**
 * Reports Wi-Fi Direct being switched on or off to the dashboard.
 */
class NetworkChangeReceiver(var p2PStates: P2PStates) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION) {
            if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                p2PStates.wifiEnabled()
            } else {
                p2PStates.wifiDisabled()
            }
        }
    }
}
