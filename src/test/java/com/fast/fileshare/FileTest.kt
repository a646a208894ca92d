package com.fast.fileshare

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
import com.fast.fileshare.adapter.FileAdapter
import com.fast.fileshare.adapter.FileManagerAdapter
import com.fast.fileshare.fragment.FileFragment
import com.fast.fileshare.fragment.FileListFragment
import com.fast.fileshare.fragment.FolderFragment
import com.fast.fileshare.utils.SelectedItems
import com.github.barteksc.pdfviewer.PDFView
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
import java.io.RandomAccessFile

/** The FILE tab, and the file rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class FileTest {

    @After
    fun tearDown() = TestHost.close()

    @Before
    fun setUp() {
        TestHost.setUpPhone()
        MediaProvider.register()
    }

    private fun sparse(path: String, length: Long) = File(TestHost.storage, path).apply {
        parentFile!!.mkdirs()
        RandomAccessFile(this, "rw").use { it.setLength(length) }
    }

    private fun shown(fragment: FileFragment): RecyclerView = fragment.childFragmentManager.fragments
        .last { it.view != null && (it is FileListFragment || it is FolderFragment) }
        .requireView().findViewById(R.id.recyclerView)

    @Test
    fun filesTabShowsSpaceCategoriesBigFilesAndBrowsesStorage() {
        val pdf = TestHost.file("Download/notes.pdf", 2048)
        TestHost.file("Download/report.docx", 3 * 1024 * 1024)
        val song = TestHost.file("x.mp3", 1)
        listOf(pdf.path, File(TestHost.storage, "Download/report.docx").path, TestHost.file("Download/sheet.xls", 1024).path, song.path)
            .forEach { MediaProvider.rows.add(mapOf("_data" to it)) }
        sparse("Movies/big.iso", 50L * 1024 * 1024)
        sparse("Movies/big.mkv", 50L * 1024 * 1024)
        val good = TestHost.file("Movies/good.mp4", 1).apply { TestHost.wav(this) }
        RandomAccessFile(good, "rw").use { it.setLength(50L * 1024 * 1024) }
        (1..4).forEach { File(TestHost.storage, "Download/d$it").mkdirs() }
        (1..8).forEach { TestHost.file("Download/z$it.zip", 1) }
        TestHost.file("Pictures/pic.jpg", 64)
        TestHost.wav(TestHost.file("Pictures/clip.mp4", 1))
        TestHost.file("Pictures/bad.mp4", 64)
        val doc = TestHost.file("Pictures/doc.pdf", 64)

        val dashboard = TestHost.launch() as Dashboard
        dashboard.findViewById<ViewPager>(R.id.viewPager).currentItem = 5
        idle()
        val files = dashboard.supportFragmentManager.fragments.first { it is FileFragment } as FileFragment
        val home = files.requireView()
        assertTrue(home.findViewById<TextView>(R.id.etPhoneAvailableMemory).text.matches(Regex("Available: [0-9.,]+ GB")))
        assertTrue(home.findViewById<TextView>(R.id.tvTotalPhoneMoemory).text.matches(Regex("Total: [0-9.,]+ GB")))

        // Documents: the matching MediaStore rows, each with its size; a PDF row opens the viewer.
        home.findViewById<View>(R.id.document).performClick()
        waitFor { files.childFragmentManager.fragments.any { it is FileListFragment && it.view != null } }
        val documents = shown(files)
        assertEquals(listOf("notes.pdf", "report.docx", "sheet.xls"), rows(documents).map { it.findViewById<TextView>(R.id.songName).text.toString() })
        assertEquals(listOf("2.00 KB", "3.00 MB", "1.00 KB"), rows(documents).map { it.findViewById<TextView>(R.id.size).text.toString() })
        rows(documents)[0].findViewById<View>(R.id.container).performClick()
        assertEquals(pdf, ShadowDialog.getLatestDialog().findViewById<PDFView>(R.id.pdfView).file)
        rows(documents)[1].findViewById<CheckBox>(R.id.checked).performClick()
        assertEquals(setOf(File(TestHost.storage, "Download/report.docx").path), SelectedItems.map.keys)

        // Home, then the Files tile: files of 50 MB or more.
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.mainFileContainer).visibility)
        home.findViewById<View>(R.id.file).performClick()
        waitFor { files.childFragmentManager.fragments.any { it is FileListFragment && it.view != null && it.title == "Files" } }
        val big = rows(shown(files)).associateBy { it.findViewById<TextView>(R.id.songName).text.toString() }
        assertEquals(setOf("big.iso", "big.mkv", "good.mp4"), big.keys)
        // A video that can't be played releases its player; the next one plays in its own dialog.
        val bigFiles = shown(files).adapter as FileAdapter
        big.getValue("big.mkv").findViewById<View>(R.id.container).performClick()
        waitFor { bigFiles.exoPlayer == null }
        big.getValue("good.mp4").findViewById<View>(R.id.container).performClick()
        waitFor { bigFiles.dialog.isShowing }
        assertEquals(bigFiles.exoPlayer, bigFiles.dialog.findViewById<PlayerView>(R.id.pvExoPlayer).player)
        bigFiles.dialog.dismiss()

        // Phone storage: folders first; an image row previews; a folder's box ticks its files.
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        idle()
        home.findViewById<View>(R.id.phoneStorage).performClick()
        idle()
        val root = shown(files)
        val names = rows(root).map { it.findViewById<TextView>(R.id.name).text.toString() }
        assertEquals(listOf("Download", "Movies", "Pictures", "x.mp3"), names)
        // An audio row asks the system to play the file through a URI that a player may read.
        rows(root)[3].performClick()
        val play = shadowOf(dashboard).nextStartedActivity.data!!
        assertArrayEquals(song.readBytes(), TestHost.app.contentResolver.openInputStream(play)!!.use { it.readBytes() })

        // Rows scrolled into view are bound afresh: a zip row in a row that held a folder opens nothing.
        rows(root)[0].performClick()
        idle()
        val download = shown(files)
        repeat(20) { download.scrollBy(0, 50) }
        idle()
        rows(download).filter { it.findViewById<TextView>(R.id.name).text.endsWith(".zip") }.forEach { it.performClick() }
        idle()
        assertEquals(3, files.list.size)
        files.performBack()
        idle()

        // A folder gone since it was listed: its box ticks only itself, and it opens empty.
        File(TestHost.storage, "Movies").deleteRecursively()
        rows(root)[1].findViewById<CheckBox>(R.id.checked).apply { isPressed = true; performClick() }
        rows(root)[1].performClick()
        idle()
        assertEquals(0, shown(files).adapter!!.itemCount)
        files.performBack()
        idle()

        rows(root)[2].performClick()
        idle()
        val pictures = shown(files)
        rows(pictures)[3].performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.imageView) != null)
        rows(pictures)[2].performClick()
        assertEquals(doc, ShadowDialog.getLatestDialog().findViewById<PDFView>(R.id.pdfView).file)
        // As in the Files list, a video that can't be played releases the player for the next.
        val player = pictures.adapter as FileManagerAdapter
        rows(pictures)[0].performClick()
        waitFor { player.exoPlayer == null }
        rows(pictures)[1].performClick()
        waitFor { ShadowDialog.getLatestDialog().run { isShowing && findViewById<View>(R.id.pvExoPlayer) != null } }
        assertEquals(player.exoPlayer, ShadowDialog.getLatestDialog().findViewById<PlayerView>(R.id.pvExoPlayer).player)
        ShadowDialog.getLatestDialog().dismiss()
        files.performBack()
        idle()
        rows(shown(files))[0].findViewById<CheckBox>(R.id.checked).apply { isPressed = true; performClick() }
        assertTrue(SelectedItems.map.keys.containsAll(listOf(File(TestHost.storage, "Download").path, pdf.path)))
    }

    @Test
    fun folderSizeCountsEveryEntryBelowAndBigFilesStartAtFiftyMegabytes() {
        val dir = File(TestHost.storage, "tree")
        TestHost.file("tree/a.bin", 10)
        TestHost.file("tree/sub/b.bin", 20)
        TestHost.file("tree/sub/deeper/c.bin", 30)
        val adapter = FileManagerAdapter(TestHost.app, arrayOf(), FileFragment(), false)
        val entries = File(dir, "sub").length() + File(dir, "sub/deeper").length()
        assertEquals(60 + entries, adapter.getFileSize(dir))
        assertEquals(20L, adapter.getFileSize(File(dir, "sub/b.bin")))
        assertEquals(0L, adapter.getFileSize(File(dir, "missing")))

        sparse("big/exact.mkv", 50L * 1024 * 1024)
        sparse("big/inner/also.iso", 60L * 1024 * 1024)
        sparse("big/under.mkv", 50L * 1024 * 1024 - 1)
        val big = FileFragment().getBigFileList(File(TestHost.storage, "big")).map { File(it.path).name }
        assertEquals(setOf("exact.mkv", "also.iso"), big.toSet())
    }
}
