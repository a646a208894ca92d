package com.fast.fileshare.model

import java.util.Comparator

class PackageComparator:Comparator<PackageDetails> {
    /**
     * Orders by appName, case-sensitively; a null argument throws NullPointerException.
     */
    override fun compare(p0: PackageDetails?, p1: PackageDetails?): Int {

        return p0!!.appName.compareTo(p1!!.appName)
    }
}
