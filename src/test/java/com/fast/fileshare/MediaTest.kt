/*
 * Puts MediaStore rows for files written to external storage into MediaProvider, opens the
 * Dashboard on one tab, and checks what the photo, music and video fragments show. Loading happens
 * off the main thread, so each test waits until the expected number of rows is laid out before
 * reading them. Ticking rows or date headers fills the global SelectedItems map, keyed by path.
 * Each tab's radio buttons switch between a flat list and folders grouped by parent directory, and
 * a folder row opens that folder's own list.
 */
package com.fast.fileshare

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fast.fileshare.TestHost.idle
import com.fast.fileshare.TestHost.rows
import com.fast.fileshare.TestHost.waitFor
import com.fast.fileshare.activity.Dashboard
import com.fast.fileshare.adapter.VideoAdapter
import com.fast.fileshare.fragment.MusicFragment
import com.fast.fileshare.fragment.PhotoFragment
import com.fast.fileshare.fragment.VideoFragment
import com.fast.fileshare.utils.SelectedItems
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The PHOTO, MUSIC and VIDEO tabs over MediaStore's rows. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {

    @After
    fun tearDown() = TestHost.close()

    @Before
    fun setUp() {
        // setUpPhone clears the lists and the selection first; register then empties the
        // provider's rows and binds the provider to the MediaStore authority.
        TestHost.setUpPhone()
        MediaProvider.register()
    }

    /**
     * Launches a new Dashboard and shows one pager page; the tests use 2 for photos, 3 for music
     * and 4 for videos.
     */
    private fun tab(position: Int): Dashboard {
        val dashboard = TestHost.launch() as Dashboard
        dashboard.findViewById<ViewPager>(R.id.viewPager).currentItem = position
        idle()
        return dashboard
    }

    /**
     * Marks the box as pressed before the click, as a touch would, then returns the box.
     */
    private fun tick(row: View) = row.findViewById<CheckBox>(R.id.checked).apply { isPressed = true; performClick() }

    /**
     * Writes a file and adds its MediaStore row, where _data is the file path and _id is one more
     * than the row count, so ids run 1, 2, 3 in the order the rows were added. A nonzero modified
     * time is set on the file, and any extra columns are merged over these two.
     */
    private fun media(path: String, size: Int, modified: Long = 0, vararg columns: Pair<String, Any?>): File {
        val file = TestHost.file(path, size)
        if (modified != 0L) file.setLastModified(modified)
        MediaProvider.rows.add(mapOf("_data" to file.path, "_id" to MediaProvider.rows.size + 1L) + columns)
        return file
    }

    @Test
    fun photosNewestFirstUnderDateHeadersWithFoldersDialogAndTicks() {
        // The older photo is a month earlier, on the same day of the month: a day of its own.
        val today = java.util.GregorianCalendar(2026, 2, 5, 12, 0).timeInMillis
        // a and b are a second apart on the same day, so the grid should read: header, a, b,
        // header, c.
        val monthBefore = java.util.GregorianCalendar(2026, 1, 5, 12, 0).timeInMillis
        val a = media("DCIM/Camera/a.jpg", 100, today)
        val b = media("DCIM/Camera/b.jpg", 100, today - 1000)
        val c = media("Pictures/Shots/c.png", 300, monthBefore)
        val dashboard = tab(2)
        val photos = dashboard.supportFragmentManager.fragments.first { it is PhotoFragment } as PhotoFragment
        val grid = photos.requireView().findViewById<RecyclerView>(R.id.imageList)
        // Five children: two date headers and three images, newest first.
        waitFor { grid.childCount == 5 }
        assertEquals(View.GONE, photos.requireView().findViewById<View>(R.id.loading).visibility)
        // Headers show the full month name, a two-digit day and the year, so the expected text is
        // formatted the same way in the default locale.
        val format = SimpleDateFormat("MMMM dd, yyyy")
        assertEquals(format.format(Date(today)), rows(grid)[0].findViewById<TextView>(R.id.date).text)
        assertEquals(format.format(Date(monthBefore)), rows(grid)[3].findViewById<TextView>(R.id.date).text)

        // A header's box ticks and selects that day's images and no others, ready to send; unticked, none.
        val header = rows(grid)[0].findViewById<CheckBox>(R.id.checkBox).apply { isPressed = true; performClick() }
        idle()
        // Rows 1 and 2 are a and b under the first header; row 4 is c under the second.
        assertEquals(listOf(true, true, false), listOf(1, 2, 4).map { rows(grid)[it].findViewById<CheckBox>(R.id.checked).isChecked })
        assertEquals(setOf(a.path, b.path), SelectedItems.map.keys)
        // Each selected entry must give its size and bitmap without failing.
        SelectedItems.map.values.forEach { it.getSize(); it.getBitmap() }
        header.apply { isPressed = true; performClick() }
        assertEquals(emptySet<String>(), SelectedItems.map.keys)

        tick(rows(grid)[4])
        assertEquals(setOf(c.path), SelectedItems.map.keys)
        // Tapping the picture itself, not its box, opens a preview dialog.
        rows(grid)[1].findViewById<View>(R.id.image).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.imageView) != null)

        photos.requireView().findViewById<View>(R.id.rbFolder).performClick()
        idle()
        val folders = photos.requireView().findViewById<RecyclerView>(R.id.folderList)
        // Folder view groups by parent directory name, and Camera holds a and b.
        assertEquals(listOf("Camera", "Shots"), rows(folders).map { it.findViewById<TextView>(R.id.folderName).text.toString() })
        assertEquals("2 Image's", rows(folders)[0].findViewById<TextView>(R.id.itemCount).text)
        // Opening Camera shows its images with the newest one, a, first.
        rows(folders)[0].performClick()
        idle()
        val inside = photos.requireView().findViewById<RecyclerView>(R.id.folderImages)
        assertEquals(View.VISIBLE, inside.visibility)
        assertEquals(a.path, (inside.adapter as com.fast.fileshare.adapter.ImageAdapter).list[0].imagePath)
        assertEquals(2, inside.adapter!!.itemCount)
    }

    @Test
    fun musicShowsDurationAndSizeGroupsByFolderPlaysAndTicks() {
        // 2 * 1024 * 1024 bytes shows as 2.00 MB. Durations are given in milliseconds: 185000 is
        // 185 s, shown as 03:05.
        val one = media("Music/Rock/one.mp3", 2 * 1024 * 1024, 0, "_display_name" to "one.mp3", "duration" to 185000L, "artist" to "A", "album" to "B")
        media("Music/Rock/two.mp3", 1024, 0, "_display_name" to "two.mp3", "duration" to 3725000L)
        media("Podcasts/three.mp3", 1024, 0, "_display_name" to "three.mp3", "duration" to 5000L)
        val dashboard = tab(3)
        val music = dashboard.supportFragmentManager.fragments.first { it is MusicFragment } as MusicFragment
        val list = music.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 3 }
        // 3725000 ms is 3725 s, which is one hour, two minutes and five seconds, so the hour field
        // appears only when it is nonzero: 01:02:05, while 5000 ms shows as 00:05.
        assertEquals(listOf("03:05", "01:02:05", "00:05"), rows(list).map { it.findViewById<TextView>(R.id.songDuration).text.toString() })
        assertEquals("one.mp3", rows(list)[0].findViewById<TextView>(R.id.songName).text)
        assertEquals("2.00 MB", rows(list)[0].findViewById<TextView>(R.id.size).text)

        // Tapping a song asks another app to view it as audio; the URI passed must open through
        // the content resolver to the file's exact bytes.
        rows(list)[0].performClick()
        val play = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("audio/*", play.type)
        assertArrayEquals(one.readBytes(), TestHost.app.contentResolver.openInputStream(play.data!!)!!.use { it.readBytes() })
        tick(rows(list)[0])
        assertEquals(setOf(one.path), SelectedItems.map.keys)

        music.requireView().findViewById<View>(R.id.rbPackage).performClick()
        idle()
        val folders = music.requireView().findViewById<RecyclerView>(R.id.recyclerViewApk)
        // Folders keep the order in which their first song appears, and Rock holds one and two.
        assertEquals(listOf("Rock", "Podcasts"), rows(folders).map { it.findViewById<TextView>(R.id.folderName).text.toString() })
        assertEquals("2 Music File", rows(folders)[0].findViewById<TextView>(R.id.itemCount).text)
        // Opening Podcasts lists only the song inside it.
        rows(folders)[1].performClick()
        idle()
        val inside = music.requireView().findViewById<RecyclerView>(R.id.folderContent)
        assertEquals(View.VISIBLE, inside.visibility)
        assertEquals(listOf("three.mp3"), rows(inside).map { it.findViewById<TextView>(R.id.songName).text.toString() })
    }

    @Test
    fun videosShowDurationGroupByFolderPlayInADialogAndTick() {
        // 125000 ms shows as 02:05; 7384000 ms is 2 h 3 min 4 s, shown as 02:03:04.
        val trip = media("Movies/Trips/trip.mp4", 4096, 0, "_display_name" to "trip.mp4", "duration" to 125000L)
        media("DCIM/clip.mp4", 2048, 0, "_display_name" to "clip.mp4", "duration" to 7384000L)
        // Only trip gets a playable WAV body; clip keeps patterned bytes that no player can read.
        TestHost.wav(trip)
        val dashboard = tab(4)
        val videos = dashboard.supportFragmentManager.fragments.first { it is VideoFragment } as VideoFragment
        val list = videos.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 2 }
        assertEquals("Videos", videos.requireView().findViewById<TextView>(R.id.rbInstalled).text)
        assertEquals(listOf("02:05", "02:03:04"), rows(list).map { it.findViewById<TextView>(R.id.songDuration).text.toString() })
        // Row 1 is clip.
        tick(rows(list)[1])
        assertEquals(1, SelectedItems.map.size)

        videos.requireView().findViewById<View>(R.id.rbPackage).performClick()
        idle()
        val folders = videos.requireView().findViewById<RecyclerView>(R.id.recyclerViewApk)
        assertEquals(listOf("Trips", "DCIM"), rows(folders).map { it.findViewById<TextView>(R.id.folderName).text.toString() })
        assertEquals("1 Video's", rows(folders)[0].findViewById<TextView>(R.id.itemCount).text)

        // Returns to the flat list, whose rows play on click.
        videos.requireView().findViewById<View>(R.id.rbInstalled).performClick()
        idle()
        // A video that can't be played releases its player; the next one plays in its own dialog.
        val adapter = list.adapter as VideoAdapter
        rows(list)[1].performClick()
        // Clip fails to play, and the adapter drops its player.
        waitFor { adapter.exoPlayer == null }
        rows(list)[0].performClick()
        // Trip plays, so both a new player and its dialog appear.
        waitFor { adapter.exoPlayer != null && adapter.dialog.isShowing }
        assertEquals(adapter.exoPlayer, adapter.dialog.findViewById<PlayerView>(R.id.pvExoPlayer).player)
        adapter.dialog.dismiss()
        idle()
        // Dismissing the dialog releases the player.
        assertEquals(null, adapter.exoPlayer)
    }
}
