/*
 * Checks the history screen and where incoming files are stored. Each test starts from setUpPhone,
 * so the intro is passed and no selection or list is carried over. The first test writes rows
 * through DBHelper, reopens the Dashboard so the fragment reads them, and then flips its radio
 * filter. The second test builds bare TransferActivity objects, gives each a one-item list and
 * calls initializeFile, then checks the folder the file went to and the history rows that were
 * added.
 */
package com.fast.fileshare

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fast.fileshare.TestHost.idle
import com.fast.fileshare.activity.Dashboard
import com.fast.fileshare.activity.TransferActivity
import com.fast.fileshare.fragment.HistoryFragment
import com.fast.fileshare.model.HistoryModel
import com.fast.fileshare.model.Metadata
import com.fast.fileshare.utils.Const
import com.fast.fileshare.utils.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The HISTORY tab; and where a received file is put. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    @After
    fun tearDown() = TestHost.close()

    @Before
    fun setUp() = TestHost.setUpPhone()

    /**
     * Launches a new Dashboard on every call, so rows inserted after an earlier call are read
     * fresh; page 0 of the pager holds the HistoryFragment.
     */
    private fun history(): View {
        val dashboard = TestHost.launch() as Dashboard
        dashboard.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        idle()
        return dashboard.supportFragmentManager.fragments.first { it is HistoryFragment }.requireView()
    }

    /**
     * Reads the name text of each row the RecyclerView has laid out, in screen order.
     */
    private fun names(list: RecyclerView) = TestHost.rows(list).map { it.findViewById<TextView>(R.id.name).text.toString() }

    @Test
    fun emptyHistorySaysSoAndRecordedFilesAreSwitchedByTheRadioButtons() {
        assertEquals(View.VISIBLE, history().findViewById<View>(R.id.noRecord).visibility)

        val db = DBHelper(TestHost.app)
        db.insert("/sdcard/Fast/Music/in.mp3", Const.IS_RECEIVER)
        db.insert("/sdcard/DCIM/out.jpg", Const.IS_SENDER)
        db.insert("/sdcard/Fast/Apk/in2.apk", Const.IS_RECEIVER)
        // The stored list keeps insertion order, so index 1 is the one sent file.
        assertEquals(HistoryModel("/sdcard/DCIM/out.jpg", Const.IS_SENDER), db.history[1])
        val view = history()
        assertEquals(View.GONE, view.findViewById<View>(R.id.noRecord).visibility)
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Received is the filter shown first, and each row shows only the last path segment.
        assertEquals(listOf("in.mp3", "in2.apk"), names(list))
        view.findViewById<View>(R.id.rbSent).performClick()
        idle()
        assertEquals(listOf("out.jpg"), names(list))
        view.findViewById<View>(R.id.rbReceived).performClick()
        idle()
        assertEquals(listOf("in.mp3", "in2.apk"), names(list))
    }

    @Test
    fun aReceivedFileGoesToTheFolderOfTheFirstKindItsNameContains() {
        val fast = File(TestHost.storage, "Fast")
        // The kind folders are made beforehand, so only the file's placement is under test.
        listOf("Music", "Video", "Image", "Archive", "Documents", "Apk", "Others").forEach { File(fast, it).mkdirs() }
        // Each pair maps a received name to its path under Fast: song.mp3.zip goes to Music
        // because its mp3 kind is matched before zip, and dir/inner.txt keeps only its last
        // segment.
        val expected = mapOf(
            "song.mp3.zip" to "Music/song.mp3.zip", "clip.webm" to "Video/clip.webm", "pic.jpeg" to "Image/pic.jpeg",
            "backup.tar.gz" to "Archive/backup.tar.gz", "letter.docx" to "Documents/letter.docx", "sheet.xls" to "Documents/sheet.xls",
            "game.apk" to "Apk/game.apk", "data.bin" to "Others/data.bin", "dir/inner.txt" to "Documents/inner.txt"
        )
        for ((name, place) in expected) {
            // list and db are set on a bare instance before initializeFile, which runs here
            // without the activity's lifecycle.
            TransferActivity().apply {
                list = arrayListOf(Metadata(name = name))
                db = DBHelper(TestHost.app)
                initializeFile()
            }
            assertTrue(place, File(fast, place).exists())
        }
        val recorded = DBHelper(TestHost.app).history
        assertEquals(expected.size, recorded.size)
        // There is one history row per file, and every row is marked received and lies under Fast.
        assertTrue(recorded.all { it.isSender == Const.IS_RECEIVER && it.path.startsWith(fast.path) })
    }
}
