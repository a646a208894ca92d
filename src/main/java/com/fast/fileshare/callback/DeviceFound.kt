/*
 * Told a peer's IP address as text once connected, or told of an error.
 */
package com.fast.fileshare.callback

public interface DeviceFound {
    fun onFound(deviceIP: String)
    fun onError()
}
