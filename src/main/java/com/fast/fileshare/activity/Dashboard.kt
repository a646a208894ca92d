/*
 * Runs the main screen: a drawer header with device details, night mode, rating and feedback, a
 * six-tab pager of file-category fragments, and send and receive buttons that lead to the Wi-Fi
 * Direct screens. Send or receive sets isSender, refreshes locationEnabled through statusCheck,
 * then calls showDialog. showDialog either opens SelectDevice or DiscoverableDevice at once, or
 * shows a prompt with Wi-Fi and location switches. The file-level flags, the shared dialog and its
 * view are updated by the location listener, the location-settings result with request code 2000,
 * and the P2PStates callbacks. Whichever of these finds the prompt open with both flags true
 * starts the next screen.
 */
package com.fast.fileshare.activity

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.customview.widget.Openable
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.viewpager.widget.ViewPager

import com.fast.fileshare.R
import com.fast.fileshare.adapter.DashboardPageAdapter
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.callback.P2PStates
import com.fast.fileshare.fragment.AppFragment
import com.fast.fileshare.fragment.BaseFragment
import com.fast.fileshare.fragment.FileFragment
import com.fast.fileshare.fragment.HistoryFragment
import com.fast.fileshare.fragment.MeFragment
import com.fast.fileshare.fragment.MusicFragment
import com.fast.fileshare.fragment.PhotoFragment
import com.fast.fileshare.fragment.VideoFragment
import com.fast.fileshare.splash.Splash
import com.fast.fileshare.utils.Const
import com.fast.fileshare.utils.SelectedItems
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.orhanobut.hawk.Hawk

import java.io.File
import java.io.IOException
import java.util.ArrayList


    /**
     * Declared at file level, outside the class, so every Dashboard instance shares these flags;
     * both start false and are set by statusCheck, onActivityResult and the P2PStates callbacks.
     */
    var locationEnabled = false
    var wifiEnabled = false

class Dashboard : BaseActivity(), P2PStates, Callback<String> {

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * One dialog and one inflated layout_wifi_location view are built in onCreate and reused by
     * showDialog, the location listener and the Wi-Fi callbacks, so all of them toggle the same
     * switches.
     */
    lateinit var dialog: Dialog
    lateinit var view: View
    private val intentFilter = IntentFilter()
    /**
     * Filled in onCreate in tab order; onBackPressed relies on index 5 being fileFragment.
     */
    private val fragmentList = ArrayList<BaseFragment>()
    private var historyFragment = HistoryFragment(this)
    private var appFragment = AppFragment(this)
    private var photoFragment = PhotoFragment(this)
    private var musicFragment = MusicFragment(this)
    private var videoFragment = VideoFragment(this)
    private var fileFragment = FileFragment()
    /**
     * Picks the screen opened once Wi-Fi and location are both on: SelectDevice when true,
     * DiscoverableDevice when false.
     */
    var isSender: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)


        // Counts launches in Hawk: the first launch stores 0 and later ones add 1. The rate dialog
        // appears when the count is a multiple of 5 and NEVER is unset, so at counts 0, 5 and 10,
        // which are launches 1, 6 and 11.
        Hawk.put(Const.COUNT, if (Hawk.contains(Const.COUNT)) Hawk.get<Int>(Const.COUNT) + 1 else 0)
        if (Hawk.get<Int>(Const.COUNT) % 5 == 0 && !Hawk.contains(Const.NEVER)) {
            showRateUsDialog()
        }

        // The switch is set from the saved preference before its change listener is attached
        // further down; in the opposite order this assignment would fire the listener and restart
        // through Splash.
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<SwitchCompat>(R.id.nightModeSwitch).isChecked =
            if (Hawk.contains(Const.NIGHT_MODE)) Hawk.get(Const.NIGHT_MODE) else false
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<AppCompatTextView>(R.id.deviceName).text =
            Build.MODEL + " (" + Build.DEVICE + ")"
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.rating).setOnClickListener {
                showRateUsDialog()
            }
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.feedback).setOnClickListener {
                val view = LayoutInflater.from(this).inflate(R.layout.dialog_feedback, null)
                val dialog = Dialog(this)
                val submit = view.findViewById<AppCompatButton>(R.id.submit)
                submit.setOnClickListener {
                    // The SENDTO selector with a bare mailto URI limits the chooser to email apps,
                    // while the ACTION_SEND intent carries the subject, the typed text with device
                    // details, and the log file as EXTRA_STREAM.
                    var selectorIntent = Intent(Intent.ACTION_SENDTO);
                    selectorIntent.setData(Uri.parse("mailto:"));
                    var intent = Intent(Intent.ACTION_SEND)
                    intent.data = Uri.parse(
                        "mailto:feedback@mail.example?subject=FEEDBACK&body=" +
                                view.findViewById<AppCompatEditText>(R.id.feedbackText).text + "\n" +
                                Build.MODEL + " (" + Build.DEVICE + ")" +
                                "\nAndroid " + Build.VERSION.RELEASE + "\n" +
                                Build.CPU_ABI + "\n" + Build.ID
                    )
                    intent.selector = selectorIntent
                    // getUriForFile throws if no FileProvider with the package name plus .provider
                    // authority is declared, or if the log path lies outside its configured roots.
                    intent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this,
                            this.applicationContext.packageName + ".provider",
                            File(getLogs())
                        )
                    );
                    // When no app can handle the intent, the click does nothing and the dialog
                    // stays open.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    }


                }
                dialog.setContentView(view)
                dialog.show()
            }
        // Both branches save the new choice, then restart through Splash and finish this activity,
        // so the dashboard is rebuilt after the preference changes.
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<SwitchCompat>(R.id.nightModeSwitch)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    Hawk.put(Const.NIGHT_MODE, true)
                    startActivity(Splash::class.java)
                    finish()
                } else {
                    Hawk.put(Const.NIGHT_MODE, false)
                    startActivity(Splash::class.java)
                    finish()
                }
            }

        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<AppCompatTextView>(R.id.appVersion).text = "1.0"
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<AppCompatTextView>(R.id.osVersion).text =
            "Android " + Build.VERSION.RELEASE
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<AppCompatTextView>(R.id.abi).text = Build.CPU_ABI
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<AppCompatTextView>(R.id.releaseVersion).text = Build.ID

        if (!Hawk.contains(Const.IS_SETUPED)) {
            Hawk.put(Const.IS_SETUPED, true)
        }

        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)


        // This activity is handed to the receiver, which gets the Wi-Fi Direct state and peer
        // change actions added above.
        this.registerReceiver(NetworkChangeReceiver(this), intentFilter)
        dialog = Dialog(this)
        view =
            LayoutInflater.from(baseContext).inflate(R.layout.layout_wifi_location, null)

        setSupportActionBar(findViewById(R.id.toolbar))

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow
            )
        ) .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)



        historyFragment.title = "HISTORY"
        appFragment.title = "APP"
        photoFragment.title = "PHOTO"
        musicFragment.title = "MUSIC"
        videoFragment.title = "VIDEO"
        fileFragment.title = "FILE"

        fragmentList.add(historyFragment)
        fragmentList.add(appFragment)
        fragmentList.add(photoFragment)
        fragmentList.add(musicFragment)
        fragmentList.add(videoFragment)
        fragmentList.add(fileFragment)

        findViewById<TabLayout>(R.id.tabLayout).setTabTextColors(
            resources.getColor(R.color.greyDayNight),
            resources.getColor(R.color.greyDayNight)
        )
        findViewById<ViewPager>(R.id.viewPager).adapter =
            DashboardPageAdapter(supportFragmentManager, fragmentList)
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))

        // Opens on index 1, the APP tab, instead of HISTORY at index 0.
        findViewById<ViewPager>(R.id.viewPager).currentItem = 1

        findViewById<RelativeLayout>(R.id.btReceive).setOnClickListener {
            // statusCheck runs first so showDialog reads a fresh locationEnabled;
            // DiscoverableDevice opens only if Wi-Fi is also on, otherwise the prompt appears.
            statusCheck()
            isSender = false;
            showDialog(DiscoverableDevice::class.java, true)

        }
        findViewById<RelativeLayout>(R.id.btSend).setOnClickListener {
            // Sending needs at least one entry in SelectedItems.map; with none, only the toast is
            // shown and isSender keeps its value.
            if (SelectedItems.map.size != 0) {
                isSender = true;
                statusCheck()
                showDialog(SelectDevice::class.java, true)
            } else {
                Toast.makeText(this, "Please Select a file to send", Toast.LENGTH_LONG).show()
            }
        }

        val button = findViewById<Button>(R.id.button)
        button.setOnClickListener {

            findViewById<ConstraintLayout>(R.id.container).callOnClick()
        }
        findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
            // Toggles between VISIBLE and GONE, keyed on btSend; if btSend is INVISIBLE neither
            // branch runs.
            if (findViewById<RelativeLayout>(R.id.btSend).visibility == View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.btSend).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.btReceive).visibility = View.GONE
            } else if (findViewById<RelativeLayout>(R.id.btSend).visibility == View.GONE) {
                findViewById<RelativeLayout>(R.id.btSend).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.btReceive).visibility = View.VISIBLE
            }
        }

        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.me).setOnClickListener {
            Toast.makeText(this, "Clicked", Toast.LENGTH_LONG).show()
        }
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.settings).setOnClickListener {
                Toast.makeText(this, "Clicked", Toast.LENGTH_LONG).show()
            }


        // Replaces the pager with a frame holding a new MeFragment on the back stack, and closes
        // the drawer when its parent is Openable; onBackPressed turns the tabs and pager back on.
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.me).setOnClickListener {
                findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
                findViewById<FrameLayout>(R.id.frameLayout).visibility = View.VISIBLE
                findViewById<ViewPager>(R.id.viewPager).visibility = View.GONE
                val transaction = supportFragmentManager.beginTransaction()
                transaction.add(R.id.frameLayout, MeFragment(), "meFragment")
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                transaction.addToBackStack("meFragment")
                transaction.commit()
                val parent = findViewById<NavigationView>(R.id.nav_view).parent
                if (parent is Openable) {
                    parent.close()
                }
            }

        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.about).setOnClickListener {
                startActivity(AboutActivity::class.java)
            }

        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.settings).setOnClickListener {
                startActivity(SettingsActivity::class.java)
            }

    }

    /**
     * Builds a new dialog on each call. Rate opens the store app through a market URI and falls
     * back to the store web page when no app handles it; Never stores NEVER so onCreate stops
     * offering the dialog; Hide only dismisses.
     */
    fun showRateUsDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.rate_us, null)
        val dialog = Dialog(this)
        view.findViewById<AppCompatButton>(R.id.appCompatButton).setOnClickListener {
            val uri = Uri.parse("market://details?id=" + this.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.packageName)
                    )
                )
            }
        }
        view.findViewById<AppCompatButton>(R.id.never).setOnClickListener {
            Hawk.put(Const.NEVER, true)
            dialog.dismiss()
        }
        view.findViewById<AppCompatButton>(R.id.hide).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(view)
        dialog.show()

    }

    /**
     * Lets the navigation controller handle up first, using the top-level destinations and drawer
     * set in onCreate, and falls back to the default behaviour when it cannot.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }


    /**
     * Asks Play services whether current settings meet a low-power request. Success needs no
     * action; a resolvable failure shows the system prompt with request code 2000, answered in
     * onActivityResult, and other failures are dropped.
     */
    protected fun enableLocationSettings() {
        val locationRequest = LocationRequest
            .create()
            .setInterval(1000)
            .setFastestInterval(100)
            .setPriority(LocationRequest.PRIORITY_LOW_POWER);
        val builder = LocationSettingsRequest
            .Builder()
            .addLocationRequest(locationRequest);
        val client = LocationServices.getSettingsClient(this);
        val task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this,
            OnSuccessListener<LocationSettingsResponse?> {

            });
        task.addOnFailureListener(this, OnFailureListener { e ->
            if (e is ResolvableApiException) {
                try {
                    e.startResolutionForResult(this, 2000);
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        });
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2000 -> {
                // RESULT_OK means location was turned on in the system prompt; any other result
                // sets the flag false.
                locationEnabled = resultCode == RESULT_OK
                // With the prompt open and both flags true, it closes the prompt and opens the
                // screen chosen by isSender; otherwise showDialog with launch false refreshes the
                // switches and shows the prompt if something is still off.
                if (dialog.isShowing && wifiEnabled && locationEnabled) {
                    dialog.dismiss()
                    if (isSender)
                        startActivity(SelectDevice::class.java)
                    else
                        startActivity(DiscoverableDevice::class.java)
                } else {
                    showDialog(Dashboard::class.java, false)
                }
            }


        }
    }

    /**
     * Copies both flags into the switches, then shows the prompt only when Wi-Fi or location is
     * off and it is not already showing. It launches only when both flags are true and launch is
     * set: Wi-Fi on with location off shows the prompt and launches nothing.
     */
    fun <T> showDialog(activity: Class<T>, launch: Boolean) {

        view.findViewById<Switch>(R.id.enableLocation).isChecked = locationEnabled
        view.findViewById<Switch>(R.id.enableWifi).isChecked = wifiEnabled

        if (!dialog.isShowing)
            dialog.setContentView(view)
        if (!wifiEnabled || !locationEnabled)
            if (!dialog.isShowing)
                dialog.show()
        // A Switch toggles itself before its click listener runs, so flipping it back leaves the
        // Wi-Fi switch following only the flag set by wifiEnabled and wifiDisabled.
        view.findViewById<Switch>(R.id.enableWifi).setOnClickListener {
            view.findViewById<Switch>(R.id.enableWifi).isChecked =
                !view.findViewById<Switch>(R.id.enableWifi).isChecked
            Toast.makeText(
                baseContext,
                "Please Enable Wifi From Notification Bar",
                Toast.LENGTH_LONG
            ).show()

        }
        // Replaced on every call. A listener from an earlier call is still attached when the
        // switch is set at the top of this method, so that assignment turning it on also calls
        // enableLocationSettings.
        view.findViewById<Switch>(R.id.enableLocation)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    enableLocationSettings()
                }
            }
        if (wifiEnabled && locationEnabled && launch) {
            startActivity(activity)
        }

    }


    /**
     * Reads whether the network location provider is on into locationEnabled. Without fine or
     * coarse permission it returns after that read; otherwise it registers a listener with a 1 ms
     * and 1 m minimum that keeps the flag and the prompt's location switch in step.
     */
    fun statusCheck() {
        val manager =
            getSystemService(LOCATION_SERVICE) as LocationManager
        locationEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        manager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER,
            1L,
            1F,
            object : LocationListener {
                override fun onLocationChanged(location: Location) {
                }

                override fun onProviderDisabled(provider: String) {
                    locationEnabled = false;
                    dialog.findViewById<Switch>(R.id.enableLocation).isChecked = locationEnabled
                }

                override fun onProviderEnabled(provider: String) {
                    locationEnabled = true;
                    dialog.findViewById<Switch>(R.id.enableLocation).isChecked = locationEnabled
                    // When the provider comes on with Wi-Fi on and the prompt open, it starts a
                    // new Dashboard rather than the screen chosen by isSender.
                    if (dialog.isShowing && wifiEnabled && locationEnabled) {
                        startActivity(Dashboard::class.java)
                    }
                }
            }
        );


    }

    override fun wifiDisabled() {
        wifiEnabled = false
        view.findViewById<Switch>(R.id.enableWifi).isChecked = wifiEnabled
    }

    override fun wifiEnabled() {
        wifiEnabled = true
        view.findViewById<Switch>(R.id.enableWifi).isChecked = wifiEnabled

        // Opens the screen chosen by isSender when the prompt is open and location is already on;
        // unlike onActivityResult, the prompt is left open.
        if (dialog.isShowing && wifiEnabled && locationEnabled) {
            if (isSender)
                startActivity(SelectDevice::class.java)
            else
                startActivity(DiscoverableDevice::class.java)
        }
    }

    override fun onCall(item: String) {
        SelectedItems.map.size
    }

    /**
     * Restores the tabs and pager hidden by the Me entry, and passes back to FileFragment when the
     * FILE tab at index 5 is current. super is not called, so system back handling, such as
     * finishing or popping the MeFragment entry, does not run.
     */
    override fun onBackPressed() {
        findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.frameLayout).visibility = View.GONE
        findViewById<ViewPager>(R.id.viewPager).visibility = View.VISIBLE
        if (findViewById<ViewPager>(R.id.viewPager).currentItem == 5)
            fileFragment.performBack()


    }

    /**
     * Starts a separate logcat process writing to logcat.txt at the external storage root and
     * returns that path right away without waiting for it. An IOException from exec is printed and
     * the path is still returned.
     */
    fun getLogs(): String {
        var logFile = File(Environment.getExternalStorageDirectory(), "logcat.txt")

        try {
            Runtime.getRuntime().exec("logcat -f " + logFile.absolutePath);

        } catch (e: IOException) {
            e.printStackTrace();
        }
        return logFile.absolutePath

    }
}
