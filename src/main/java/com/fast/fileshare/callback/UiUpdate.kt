/*
 * Asks the listener to refresh the user interface for one index.
 */
package com.fast.fileshare.callback

interface UiUpdate {
    fun updateUI(index:Int)
}
