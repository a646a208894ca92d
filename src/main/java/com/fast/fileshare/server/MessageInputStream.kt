package com.fast.fileshare.server

import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * Reads the objects the two phones send each other: the signals, the file list and its parts.
 * Any other class in the stream is refused before an object of it is made.
 */
class MessageInputStream(input: InputStream) : ObjectInputStream(input) {

    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        if (desc.name !in messageClasses) throw InvalidClassException(desc.name, "not a transfer message")
        return super.resolveClass(desc)
    }

    companion object {
        private val messageClasses = setOf(
            "com.fast.fileshare.utils.MetaData", "java.lang.Enum", "java.util.ArrayList",
            "com.fast.fileshare.model.Metadata", "com.fast.fileshare.model.DataChunk",
            "java.lang.Double", "java.lang.Integer", "java.lang.Number", "[B"
        )
    }
}
