/*
 * Keeps a transfer history in a private SQLite database. Each row stores a file path and a sender
 * flag, both as text. Rows are inserted one at a time and read back in full as HistoryModel
 * objects.
 */
package com.fast.fileshare.utils

import android.content.Context
import com.fast.fileshare.model.HistoryModel
import java.util.ArrayList

class DBHelper(context: Context) {


    /**
     * The database is opened when the object is constructed, and the init block creates the table
     * if it is absent.
     */
    val db = context.openOrCreateDatabase("history", Context.MODE_PRIVATE, null)

    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS HISTORY(filePath VARCHAR,isSender VARCHAR)")

    }


    fun insert(filePath: String, sender: String) {
        // Bound arguments keep quotes in a path from breaking the statement.
        db.execSQL("INSERT INTO HISTORY VALUES(?,?)", arrayOf(filePath, sender))
    }


    /**
     * Every access runs a fresh query. An empty table returns an empty list because moveToFirst is
     * false, and columns 0 and 1 follow the CREATE TABLE order.
     */
    val history: ArrayList<HistoryModel> get() {
        val list = arrayListOf<HistoryModel>()
        val cursor = db.rawQuery("SELECT * FROM HISTORY", null)
        if (cursor.moveToFirst()) {
            val filePath = cursor.getString(0)
            val sender = cursor.getString(1)
            list.add(HistoryModel(filePath, sender))
            while (cursor.moveToNext()) {
                val filePath = cursor.getString(0)
                val sender = cursor.getString(1)
                list.add(HistoryModel(filePath, sender))
            }
        }
        cursor.close()
        return list

    }

}
