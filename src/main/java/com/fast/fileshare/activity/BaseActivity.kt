/*
 * Gives subclasses a startActivity overload that builds the explicit Intent from a class alone.
 */
package com.fast.fileshare.activity

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    fun <T> startActivity(activity:Class<T>)
    {
        startActivity(Intent(this,activity))
    }


}
