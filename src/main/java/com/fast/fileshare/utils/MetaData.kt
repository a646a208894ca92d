package com.fast.fileshare.utils

/**
 * The signals that sender and receiver exchange over the object socket.
 */
enum class MetaData {
    START,
    METADATA,
    RECEIVED,
    ACKNOWLEDGED,
    END
}
