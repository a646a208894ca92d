package com.fast.fileshare.utils

import com.fast.fileshare.model.Generic

/**
 * The items picked in any tab for sending, keyed by file path, in the order they were picked.
 */
object SelectedItems {
    val map = LinkedHashMap<String, Generic>()

    fun addItem(key: String, item: Generic) {
        map[key] = item
    }

    fun removeItem(key: String) {
        map.remove(key)
    }
}
