/*
 * Mutable holder for a device name and IP, both starting empty.
 */
package com.fast.fileshare.model

class DeviceDetails {
    var deviceName=""
    var deviceIp=""
}
