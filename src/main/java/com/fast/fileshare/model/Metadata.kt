/*
 * Serializable record of size, bitmap bytes, name and path, with a mutable progress that starts at
 * zero.
 */
package com.fast.fileshare.model

import java.io.Serializable

data class Metadata(
    val size: Double? = null,
    val bitmap:ByteArray?=null,
    val name: String? = null,
    val filePath: String? = null,
    var progress:Int = 0,
) : Serializable
