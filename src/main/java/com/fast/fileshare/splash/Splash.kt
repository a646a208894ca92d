/*
 * Acts as a startup screen. It initialises Hawk storage and applies the saved night-mode choice
 * before any other screen draws. It then opens Dashboard if setup has been recorded, or
 * MainActivity otherwise, and finishes itself so Back does not return to it.
 */
package com.fast.fileshare.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import com.fast.fileshare.activity.BaseActivity
import com.fast.fileshare.activity.Dashboard
import com.fast.fileshare.activity.MainActivity
import com.fast.fileshare.utils.Const.IS_SETUPED
import com.fast.fileshare.utils.Const.NIGHT_MODE
import com.orhanobut.hawk.Hawk

class Splash : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hawk has to be built before the contains and get calls below.
        Hawk.init(baseContext).build()
        if (!Hawk.contains(NIGHT_MODE)) {
            AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_NO)
        } else {
            // The stored value is read as a Boolean; when the key is absent, light mode is used.
            if (Hawk.get(NIGHT_MODE) as Boolean)
                AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_YES)
            else
                AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_NO)
        }


        if (Hawk.contains(IS_SETUPED))
            startActivity(Intent(this, Dashboard::class.java))
        else
            startActivity(Intent(this, MainActivity::class.java))
        finish()

    }
}
