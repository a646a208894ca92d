/*
 * Drives the Splash launcher on a fresh phone, where Hawk holds no setup flag. The first test
 * changes stored flags between launches to see where Splash routes and which night mode it
 * applies. The others walk the intro pager and answer the permission request by hand through
 * onRequestPermissionsResult. They then use TestHost.started and follow to see whether the
 * Dashboard opens and which Fast folders exist.
 */
package com.fast.fileshare

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager.widget.ViewPager
import com.fast.fileshare.TestHost.follow
import com.fast.fileshare.activity.Dashboard
import com.fast.fileshare.activity.MainActivity
import com.fast.fileshare.utils.Const
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The launcher's routing and the intro. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @After
    fun tearDown() = TestHost.close()

    @Before
    fun setUp() = TestHost.freshPhone()

    @Test
    fun splashOpensIntroFirstThenDashboardWithStoredNightMode() {
        // With no setup flag stored, Splash routes to the intro.
        assertTrue(TestHost.launch() is MainActivity)
        Hawk.put(Const.IS_SETUPED, true)
        Hawk.put(Const.NIGHT_MODE, true)
        assertTrue(TestHost.launch() is Dashboard)
        // The stored night flag sets the process-wide default mode, and relaunching with the flag
        // false turns that mode back to NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        Hawk.put(Const.NIGHT_MODE, false)
        TestHost.launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun introPagesFollowSwipesAndNextOnTheLastPageAsksThenOpensDashboard() {
        val intro = TestHost.launch() as MainActivity
        val pager = intro.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 1
        // Each page checks its own radio button, so setting the pager alone moves the indicator.
        assertTrue(intro.findViewById<RadioButton>(R.id.radioTwo).isChecked)
        pager.currentItem = 2
        assertTrue(intro.findViewById<RadioButton>(R.id.radioThree).isChecked)

        // Next on the last page asks for the five permissions instead of moving on, and nothing of
        // this app starts until they are answered.
        intro.findViewById<View>(R.id.btNext).performClick()
        val asked = shadowOf(intro).lastRequestedPermission
        assertEquals(5, asked.requestedPermissions.size)
        assertNull(TestHost.started(intro))

        // Refused storage leaves the intro where it is; granted opens the dashboard with the folders.
        val denied = IntArray(5) { PackageManager.PERMISSION_DENIED }
        intro.onRequestPermissionsResult(2000, asked.requestedPermissions, denied)
        assertNull(TestHost.started(intro))
        // An all-zero result array is PERMISSION_GRANTED for every entry, so the intro opens the
        // Dashboard and makes the kind folders under Fast.
        intro.onRequestPermissionsResult(2000, asked.requestedPermissions, IntArray(5))
        assertTrue(follow(intro)!!.get() is Dashboard)
        for (name in listOf("Apk", "Documents", "Music", "Video", "EBooks", "Others", "Image", "Archive")) {
            assertTrue(name, File(TestHost.storage, "Fast/$name").isDirectory)
        }
    }

    @Test
    fun skipNeedsAllFivePermissionsAndLeavesAnExistingFastFolderAlone() {
        val intro = TestHost.launch() as MainActivity
        // Only four of the five permissions are granted, so Skip still opens nothing.
        shadowOf(TestHost.app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_NETWORK_STATE
        )
        intro.findViewById<View>(R.id.btSkip).performClick()
        assertNull(TestHost.started(intro))

        // Fast already exists when Skip succeeds, and the test expects no kind subfolders to be
        // made inside it.
        File(TestHost.storage, "Fast").mkdir()
        // grantAll adds both location permissions to the four above.
        TestHost.grantAll()
        intro.findViewById<View>(R.id.btSkip).performClick()
        assertTrue(follow(intro)!!.get() is Dashboard)
        assertFalse(File(TestHost.storage, "Fast/Music").exists())
    }
}
