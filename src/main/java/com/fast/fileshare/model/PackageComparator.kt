/*
 * Orders packages by appName using case-sensitive String.compareTo. A null argument throws.
 */
package com.fast.fileshare.model

import java.util.Comparator

class PackageComparator:Comparator<PackageDetails> {
    override fun compare(first: PackageDetails?, second: PackageDetails?): Int {

        return first!!.appName.compareTo(second!!.appName)
    }
}
