package com.fast.fileshare

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fast.fileshare.TestHost.waitFor
import com.fast.fileshare.activity.Dashboard
import com.fast.fileshare.fragment.AppFragment
import com.fast.fileshare.fragment.getFile
import com.fast.fileshare.utils.SelectedItems
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The APP tab. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    @After
    fun tearDown() = TestHost.close()

    @Before
    fun setUp() = TestHost.setUpPhone()

    /** An app installed on the phone, with a launcher activity, as the package manager lists it. */
    private fun install(packageName: String, label: String, size: Int) {
        val apk = TestHost.file("../apps/$packageName.apk", size)
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                sourceDir = apk.path
                publicSourceDir = apk.path
            }
        }
        val pm = shadowOf(TestHost.app.packageManager)
        pm.installPackage(info)
        pm.setApplicationIcon(packageName, ColorDrawable(Color.BLUE))
        val main = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun installedAppsSortedByNameAndApkFilesOnStorageAreListedAndTicked() {
        shadowOf(TestHost.app.packageManager).setApplicationIcon(TestHost.app.packageName, ColorDrawable(Color.RED))
        install("org.zebra", "Zebra", 3 * 1024 * 1024)
        install("org.alpha", "Alpha", 1024 * 1024)
        File("target/resources.ap_").copyTo(File(TestHost.storage, "Download/tool.apk"))
        val dashboard = TestHost.launch() as Dashboard
        val fragment = dashboard.supportFragmentManager.fragments.first { it is AppFragment } as AppFragment
        val apps = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { fragment.adapterApk.itemCount == 1 && apps.childCount == fragment.adapter.itemCount }
        val names = TestHost.rows(apps).map { it.findViewById<TextView>(R.id.name).text.toString() }
        assertTrue(names.toString(), names.containsAll(listOf("Alpha", "Zebra")))
        assertEquals(names.sorted(), names)
        val alpha = apps.getChildAt(names.indexOf("Alpha"))
        assertEquals("1.00 MB", alpha.findViewById<TextView>(R.id.size).text)

        alpha.findViewById<CheckBox>(R.id.checked).performClick()
        val selected = SelectedItems.map.values.single()
        assertEquals("Alpha.apk", selected.getName())
        assertEquals((1024 * 1024).toString(), selected.getSize())
        alpha.findViewById<CheckBox>(R.id.checked).performClick()
        assertTrue(SelectedItems.map.isEmpty())
        assertEquals("Fast File Share", fragment.adapterApk.list[0].appName)

        // After a failed scan, coming back to the tab scans again: each archive is listed once,
        // and the grid on show is brought up to date.
        fragment.requireView().findViewById<View>(R.id.rbPackage).performClick()
        File("target/resources.ap_").copyTo(File(TestHost.storage, "Download/tool2.apk"))
        fragment.reload = true
        dashboard.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        TestHost.idle()
        dashboard.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val apks = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerViewApk)
        waitFor { apks.childCount == 2 && !fragment.reload }
        assertEquals(2, fragment.adapterApk.itemCount)
        assertEquals(3, fragment.adapter.itemCount)
    }

    @Test
    fun apkWalkFindsApkFilesInEveryFolderBelow() {
        TestHost.file("a/b/c/deep.apk", 1)
        TestHost.file("a/top.apk", 1)
        TestHost.file("a/b/notes.apk.txt", 1)
        val found = getFile(File(TestHost.storage, "a")).map { File(it).name }
        assertEquals(setOf("deep.apk", "top.apk"), found.toSet())
    }
}
