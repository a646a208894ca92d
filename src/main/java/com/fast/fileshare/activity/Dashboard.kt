package com.fast.fileshare.activity

    /**
     * Both flags start false and are read as off until something sets them.
     */
    var locationEnabled = false
    var wifiEnabled = false
