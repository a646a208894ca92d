package com.fast.fileshare

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fast.fileshare.TestHost.idle
import com.fast.fileshare.TestHost.rows
import com.fast.fileshare.activity.AboutActivity
import com.fast.fileshare.activity.Dashboard
import com.fast.fileshare.activity.SettingsActivity
import com.fast.fileshare.fragment.FileFragment
import com.fast.fileshare.fragment.MeFragment
import com.fast.fileshare.splash.Splash
import com.fast.fileshare.utils.Const
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The dashboard and its drawer. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @After
    fun tearDown() = TestHost.close()

    @Before
    fun setUp() = TestHost.setUpPhone()

    private fun dashboard() = TestHost.launch() as Dashboard

    private fun header(dashboard: Dashboard) = dashboard.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

    @Test
    fun tabsOpenOnAppAndTheShareButtonShowsAndHidesSendAndReceive() {
        val dashboard = dashboard()
        val tabs = dashboard.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("HISTORY", "APP", "PHOTO", "MUSIC", "VIDEO", "FILE"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(1, dashboard.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val send = dashboard.findViewById<View>(R.id.btSend)
        assertEquals(View.GONE, send.visibility)
        dashboard.findViewById<View>(R.id.button).performClick()
        assertEquals(View.VISIBLE, send.visibility)
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.btReceive).visibility)
        dashboard.findViewById<View>(R.id.button).performClick()
        assertEquals(View.GONE, send.visibility)
    }

    @Test
    fun rateDialogShowsOnLaunchesOneAndSixUntilNever() {
        Hawk.delete(Const.NEVER)
        fun rateShown(): Boolean {
            val before = ShadowDialog.getShownDialogs().size
            TestHost.start(Intent(TestHost.app, Dashboard::class.java))
            return ShadowDialog.getShownDialogs().drop(before).any { it.findViewById<View>(R.id.never) != null }
        }
        assertEquals(listOf(true, false, false, false, false, true), (1..6).map { rateShown() })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.never).performClick()
        assertTrue((7..11).none { rateShown() })
    }

    @Test
    fun backLeavesMeAndStepsBackInFile() {
        val dashboard = dashboard()
        header(dashboard).findViewById<View>(R.id.me).performClick()
        idle()
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.frameLayout).visibility)
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.tabLayout).visibility)
        val me = dashboard.supportFragmentManager.findFragmentByTag("meFragment") as MeFragment
        assertEquals(Build.MODEL + " (" + Build.DEVICE + ")", me.requireView().findViewById<TextView>(R.id.deviceName).text)
        dashboard.onBackPressed()
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.tabLayout).visibility)
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.frameLayout).visibility)

        java.io.File(TestHost.storage, "Movies/Trips").mkdirs()
        dashboard.findViewById<ViewPager>(R.id.viewPager).currentItem = 5
        idle()
        val files = dashboard.supportFragmentManager.fragments.first { it is FileFragment } as FileFragment
        files.requireView().findViewById<View>(R.id.phoneStorage).performClick()
        idle()
        val crumbs = files.requireView().findViewById<ViewPager>(R.id.viewPager)
        fun rows() = files.childFragmentManager.fragments.last { it.isResumed && it.view != null }
            .requireView().findViewById<RecyclerView>(R.id.recyclerView)
        rows().getChildAt(0).performClick()
        idle()
        assertEquals(listOf("Home >", TestHost.storage.name + " >", "Movies >"), titles(crumbs))
        assertEquals(2, crumbs.currentItem)
        dashboard.onBackPressed()
        idle()
        assertEquals(listOf("Home >", TestHost.storage.name + " >"), titles(crumbs))
        assertEquals(1, crumbs.currentItem)
    }

    private fun titles(pager: ViewPager) = (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() }

    @Test
    fun drawerShowsTheDeviceAndOpensItsScreens() {
        val dashboard = dashboard()
        val header = header(dashboard)
        assertEquals("1.0", header.findViewById<TextView>(R.id.appVersion).text)
        assertEquals("Android " + Build.VERSION.RELEASE, header.findViewById<TextView>(R.id.osVersion).text)
        assertEquals(Build.CPU_ABI, header.findViewById<TextView>(R.id.abi).text)
        assertEquals(Build.ID, header.findViewById<TextView>(R.id.releaseVersion).text)

        header.findViewById<View>(R.id.rating).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.appCompatButton).performClick()
        assertEquals(Uri.parse("market://details?id=com.fast.fileshare"), shadowOf(dashboard).nextStartedActivity.data)

        // A mail app to take the feedback, as a phone has.
        val mail = ComponentName("org.mail", "org.mail.Compose")
        shadowOf(TestHost.app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(TestHost.app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SEND).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(TestHost.app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        header.findViewById<View>(R.id.feedback).performClick()
        val feedback = ShadowDialog.getLatestDialog()
        feedback.findViewById<EditText>(R.id.feedbackText).setText("Works well")
        feedback.findViewById<View>(R.id.submit).performClick()
        val sent = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.data.toString().contains("Works well"))
        val log = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.fast.fileshare.provider", log.authority)
        assertTrue(log.path!!.endsWith("logcat.txt"))

        header.findViewById<View>(R.id.about).performClick()
        val about = TestHost.follow(dashboard)!!.get()
        assertTrue(about is AboutActivity)
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.appVersion).text)
        header.findViewById<View>(R.id.settings).performClick()
        val settings = TestHost.follow(dashboard)!!.get() as SettingsActivity
        settings.findViewById<SwitchCompat>(R.id.nightModeSwitch).performClick()
        assertEquals(true, Hawk.get<Boolean>(Const.NIGHT_MODE))
        assertEquals(Splash::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        header.findViewById<SwitchCompat>(R.id.nightModeSwitch).isChecked = true
        header.findViewById<SwitchCompat>(R.id.nightModeSwitch).isChecked = false
        assertEquals(false, Hawk.get<Boolean>(Const.NIGHT_MODE))
        assertEquals(Splash::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        assertTrue(dashboard.isFinishing)
    }
}
