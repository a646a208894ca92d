/*
 * Told whether peer-to-peer Wi-Fi has been switched on or off.
 */
package com.fast.fileshare.callback

interface P2PStates {
    fun wifiEnabled()
    fun wifiDisabled()
}
