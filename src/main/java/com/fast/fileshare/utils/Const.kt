/*
 * Holds shared string keys for intent extras and Hawk preferences, plus a table that maps a file
 * extension to the drawable used as that file's icon.
 */
package com.fast.fileshare.utils

import com.fast.fileshare.R

/**
 * As an object, this has a single instance initialised on first access, so the init block fills
 * the map only once.
 */
object Const {
    // Intent Bundles
    var BUNDLE = "BUNDLE"
    val IS_SENDER = "IS_SENDER"
    var IS_RECEIVER = "IS_RECEIVER"
    var COUNT = "COUNT"
    /**
     * Used as an intent extra key.
     */
    var IP_ADDRESS = "IP_ADDRESS"

    // SharedPrefs
    var IS_SETUPED = "setuped"
    /**
     * Splash reads this key's value as a Boolean and treats a missing key as light mode.
     */
    val NIGHT_MODE = "night_mode"


    // Default
    val NEVER = "NEVER"

    // Drawables
    var extensionToResource = HashMap<String, Int>()

    /**
     * Keys are lowercase with no dot, and HashMap lookups are case-sensitive, so "PDF" taken from
     * "report.PDF" returns null; an unlisted extension also returns null.
     */
    init {
        extensionToResource["pdf"] = R.drawable.ic_pdf_file_icon
        extensionToResource["doc"] = R.drawable.ic_doc_icon
        extensionToResource["docx"] = R.drawable.ic_doc_icon
        extensionToResource["ppt"] = R.drawable.ic_pptx_icon
        extensionToResource["pptx"] = R.drawable.ic_pptx_icon
        extensionToResource["xls"] = R.drawable.ic_xlsx_icon
        extensionToResource["xlsx"] = R.drawable.ic_xlsx_icon
        extensionToResource["txt"] = R.drawable.ic_icon_txt
        extensionToResource["odt"] = R.drawable.ic_icon_txt
        extensionToResource["ods"] = R.drawable.ic_icon_txt
        extensionToResource["html"] = R.drawable.ic_icon_txt
        extensionToResource["htm"] = R.drawable.ic_icon_txt
        // Archive formats, and also exe and deb, all share one archive icon.
        extensionToResource["zip"] = R.drawable.ic_archive
        extensionToResource["tar"] = R.drawable.ic_archive
        extensionToResource["7z"] = R.drawable.ic_archive
        extensionToResource["rar"] = R.drawable.ic_archive
        extensionToResource["gz"] = R.drawable.ic_archive
        extensionToResource["jar"] = R.drawable.ic_archive
        extensionToResource["iso"] = R.drawable.ic_archive
        extensionToResource["exe"] = R.drawable.ic_archive
        extensionToResource["deb"] = R.drawable.ic_archive
        extensionToResource["bzip"] = R.drawable.ic_archive
        extensionToResource["7zip"] = R.drawable.ic_archive
        // The remaining entries all use the text icon.
        extensionToResource["umb"] = R.drawable.ic_icon_txt
        extensionToResource["ebk"] = R.drawable.ic_icon_txt
        extensionToResource["tx"] = R.drawable.ic_icon_txt
        extensionToResource["chm"] = R.drawable.ic_icon_txt
    }


}
