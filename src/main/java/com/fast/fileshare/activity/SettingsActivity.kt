package com.fast.fileshare.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.SwitchCompat
import com.fast.fileshare.R
import com.fast.fileshare.splash.Splash
import com.fast.fileshare.utils.Const
import com.orhanobut.hawk.Hawk

/**
 * The app's one setting, night mode. A change is stored and applied by restarting through
 * Splash, as the drawer's switch does.
 */
class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val nightMode = findViewById<SwitchCompat>(R.id.nightModeSwitch)
        nightMode.isChecked = if (Hawk.contains(Const.NIGHT_MODE)) Hawk.get(Const.NIGHT_MODE) else false
        nightMode.setOnCheckedChangeListener { _, isChecked ->
            Hawk.put(Const.NIGHT_MODE, isChecked)
            startActivity(
                Intent(this, Splash::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        }
    }
}
