/*
 * Serializable pair of a byte array and a length that defaults to zero.
 */
package com.fast.fileshare.model

import java.io.Serializable

class DataChunk(var byteArray: ByteArray, var length:Int=0):Serializable {

}
