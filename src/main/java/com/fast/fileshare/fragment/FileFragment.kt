/*
 * Shows a storage dashboard with free and total space for phone storage and any removable card,
 * then turns taps into a stack of pages kept in list and shown by a ViewPager with tabs. Each way
 * in first pushes a "Home >" placeholder at index 0, then a folder page or a category listing, and
 * nextPage tracks where the next folder page will sit. Selecting the first tab clears the stack
 * and brings back the dashboard, selecting an earlier tab trims the pages after it, and back pops
 * one page. Category listings query the media store on a worker thread and reach showFiles on the
 * UI thread.
 */
package com.fast.fileshare.fragment

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageVolume
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager

import com.fast.fileshare.R
import com.fast.fileshare.adapter.DashboardPageAdapter
import com.fast.fileshare.callback.OnItemClick
import com.fast.fileshare.model.FileDetails
import com.google.android.material.tabs.TabLayout

import java.io.File
import java.util.ArrayList
import java.util.LinkedList

/**
 * Passes itself to FolderFragment.newInstance and FileClickListener as the OnItemClick handler, so
 * a File chosen there comes back through onClick and is opened as the next level.
 */
class FileFragment : BaseFragment(), OnItemClick<File> {
    lateinit var adapter: DashboardPageAdapter
    /**
     * Page stack handed to the adapter; its order is the tab order, and once any path is open
     * index 0 holds the Home placeholder.
     */
    var list = ArrayList<BaseFragment>()
    /**
     * Index the next page from addNextLevel is shown at; it starts at 1 because index 0 is taken
     * by the Home placeholder, and it is reset to 1 when the Home tab is selected.
     */
    var nextPage = 1
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, the threshold getBigFileList compares each entry's
     * length against; kept as a Double, so the Long length is widened for the comparison.
     */
    var fiftyMb = (50 * 1024 * 1024).toDouble()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.file_fragment, null)
        // With no removable volume the card tile is hidden and none of the card figures are
        // computed.
        val path = getExternalCardDirectory()
        if (path == null) {
            view.findViewById<ConstraintLayout>(R.id.sdCard).visibility = View.GONE
        } else {
            val stat = StatFs(path.absolutePath)
            // Multiplied as doubles so the product cannot overflow Int; for example 1,000,000 free
            // blocks of 4096 bytes is 4,096,000,000 bytes, shown as about 3.81 GB.
            val bytesAvailable = stat.availableBlocks.toDouble() * stat.blockSize.toDouble()
            val gbAvailable = bytesAvailable / (1024 * 1024 * 1024)
            view.findViewById<AppCompatTextView>(R.id.etAvailableMemory).text =
                "Available: " + "%.2f".format(gbAvailable) + " GB"
            view.findViewById<AppCompatTextView>(R.id.tvTotalMemory).text =
                "Total: ${"%.2f".format(stat.totalBytes.toDouble() / (1024 * 1024 * 1024))} GB"
            // Progress is the used percentage, 100 minus the free share; 8 GB free of 32 GB gives
            // 100 - 25 = 75, and toInt drops any fraction.
            view.findViewById<ProgressBar>(R.id.progressBar).progress =
                (100 - ((bytesAvailable / (1024 * 1024 * 1024)) / (stat.totalBytes.toDouble() / (1024 * 1024 * 1024)) * 100)).toInt()
        }
        val storage = Environment.getExternalStorageDirectory()
        val storageStat = StatFs(storage.absolutePath)
        // Block counts are widened to Long before multiplying, so 16,000,000 blocks of 4096 bytes
        // gives 65,536,000,000 bytes without Int overflow.
        val blockSize = storageStat.blockSize.toLong()
        val totalBlocks = storageStat.blockCount.toLong()
        val availableBlocks = storageStat.availableBlocks.toLong()
        val internalStorageSpace = totalBlocks * blockSize
        val internalStorageAvailableSpace = availableBlocks * blockSize
        view.findViewById<AppCompatTextView>(R.id.etPhoneAvailableMemory).text =
            "Available: " + "%.2f".format(internalStorageAvailableSpace.toDouble() / (1024 * 1024 * 1024)) + " GB"
        view.findViewById<AppCompatTextView>(R.id.tvTotalPhoneMoemory).text =
            "Total: ${"%.2f".format(internalStorageSpace.toDouble() / (1024 * 1024 * 1024))} GB"
        // Same used-percentage formula as the card bar, built from the Long byte totals.
        view.findViewById<ProgressBar>(R.id.pbPhoneStorage).progress =
            (
                    100 - ((internalStorageAvailableSpace.toDouble() / (1024 * 1024 * 1024)) / (internalStorageSpace.toDouble() / (1024 * 1024 * 1024))) * 100).toInt()


        view.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, key: Int, event: KeyEvent?): Boolean {
                // One press sends a key-down and a key-up; the tab is popped once, on key-up, and
                // the key is consumed so the activity does not step back again.
                if (key == KeyEvent.KEYCODE_BACK) {
                    if (event?.action == KeyEvent.ACTION_UP) performBack()
                    return true
                }
                // Keys other than back are left unhandled so normal handling goes on.
                return false
            }

        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter receives the same list object, and updateTabs is called after each change to
        // it so pages and tabs stay in step.
        adapter = DashboardPageAdapter(childFragmentManager, list)

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(view.findViewById<ViewPager>(R.id.viewPager))

        view.findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Position 0 is the Home placeholder: the whole stack is dropped, nextPage
                // restarts at 1 and the dashboard replaces the pager.
                if (position == 0) {
                    //click home page
                    nextPage = 1
                    list.clear()
                    adapter.updateTabs(list)
                    requireView().findViewById<NestedScrollView>(R.id.mainFileContainer).visibility =
                        View.VISIBLE
                    requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
                    requireView().findViewById<ViewPager>(R.id.viewPager).visibility = View.GONE

                } else if (position != list.size - 1) {
                    for (j in position until list.size - 1) {
                        list.removeAt(list.size - 1)
                    }
                    adapter.updateTabs(list)
                }
            }

        })
        view.findViewById<ConstraintLayout>(R.id.sdCard).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The spinner shown here is hidden again at the end of addNextLevel.
                view.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                val folderFragment = BaseFragment()
                folderFragment.title = "Home >"
                // The placeholder goes in first, so the folder added by addNextLevel lands at
                // index 1, which matches nextPage = 1.
                list.add(folderFragment)
                val file = getExternalCardDirectory()
                // The tile is hidden when no card was found while the view was created, so a click
                // here relies on the lookup finding the card again.
                addNextLevel(file!!)
            }

        })
        //Documents
        view.findViewById<ConstraintLayout>(R.id.document).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                view.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                // Extensions are matched against the end of the stored path; showFiles hides the
                // spinner once results arrive.
                getFiles(
                    arrayOf(
                        ".doc",
                        ".docx",
                        ".ppt",
                        ".pptx",
                        ".xls",
                        ".xlsx",
                        ".pdf",
                        ".odt",
                        ".txt",
                        ".html",
                        ".htm",
                        ".ods"
                    ), "Documents"
                )
            }

        })

        //Ebooks
        view.findViewById<ConstraintLayout>(R.id.ebook).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                view.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                getFiles(
                    arrayOf(
                        ".umb",
                        ".ebk",
                        ".tx",
                        ".chm"
                    ), "Ebooks"
                )
            }

        })

        //Apk
        view.findViewById<ConstraintLayout>(R.id.apk).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                view.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                getFiles(
                    arrayOf(
                        ".apk"
                    ), "Apks"
                )
            }

        })

        //ACHIVE
        view.findViewById<ConstraintLayout>(R.id.archives).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                view.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                getFiles(
                    arrayOf(
                        ".zip",
                        ".tar",
                        ".7z",
                        ".rar",
                        ".tar.gz",
                        ".jar",
                        ".iso",
                        ".exe",
                        ".deb",
                        ".bzip",
                        ".7zip"
                    ), "Archive"
                )
            }

        })

        // The file tile is handled by FileClickListener, which receives this fragment.
        view.findViewById<ConstraintLayout>(R.id.file).setOnClickListener(FileClickListener(this))

        view.findViewById<ConstraintLayout>(R.id.phoneStorage).setOnClickListener(object :
            View.OnClickListener {

            override fun onClick(v: View?) {
                view.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                val folderFragment = BaseFragment()
                folderFragment.title = "Home >"
                // Same Home-then-folder push as the card tile, rooted at primary external storage.
                list.add(folderFragment)

                val file = Environment.getExternalStorageDirectory()
                addNextLevel(File(file.absolutePath))

            }

        })

    }

    /**
     * Pushes a FolderFragment for file, swaps the dashboard for the pager and selects the new
     * page; used by both storage tiles and by onClick for items chosen inside pages.
     */
    private fun addNextLevel(file: File) {
        requireView().findViewById<NestedScrollView>(R.id.mainFileContainer).visibility = View.GONE
        requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        requireView().findViewById<ViewPager>(R.id.viewPager).visibility = View.VISIBLE
        val folderFragment = FolderFragment().newInstance(this, file)
        folderFragment.title = file.name + " >"
        list.add(folderFragment)
        adapter.updateTabs(list)
        // Shows the page just added, then advances nextPage so the next level opens one page
        // further on.
        requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = nextPage
        nextPage++
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
    }

    /**
     * Pops the last tab and steps nextPage back. The size check keeps an empty stack from
     * throwing.
     */
    fun performBack() {
            if (list.size > 0) {
                list.removeAt(list.size - 1)
                // With Home and two folders open, size and nextPage are both 3; one back leaves
                // size 2 and nextPage 2.
                nextPage--
                requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = nextPage
                adapter.updateTabs(list)
            }
    }

    override fun onClick(item: File) {
        // Each chosen item is pushed as one more level, titled with its name.
        addNextLevel(item)
    }

    fun getFiles(array: Array<String>, category: String) {
        Thread {
            var selection = ""
            for (type in array) {
                // Each extension adds " OR _data LIKE '%ext'", and the leading % matches any path
                // prefix, so only the ending must match.
                selection += " OR _data LIKE '%${type}'"
            }
            // Drops the leading " OR " (4 characters); [".apk"] becomes "_data LIKE '%.apk'". The
            // array needs at least one entry, since substring(4) of an empty string throws.
            selection = selection.substring(4)
            val projection = arrayOf(
                MediaStore.Files.FileColumns.DATA
            )
            // Asks the external Files collection for the path column only, newest _ID first.
            val cursor = requireContext().contentResolver.query(
                MediaStore.Files.getContentUri("external"),projection,selection,null, MediaStore.Files.FileColumns._ID +" DESC"
            )
            // This local list of results shadows the fragment's page stack; showFiles uses
            // this.list for the stack.
            val list = ArrayList<FileDetails>()
            // moveToFirst reads the first row and the moveToNext loop reads the rest, so every row
            // becomes one FileDetails with only its path set, in _ID descending order.
            if (cursor!!.moveToFirst()) {
                val fileDetails = FileDetails()
                fileDetails.path = cursor.getString(0)
                list.add(fileDetails)
            }
            while (cursor.moveToNext()) {
                val fileDetails = FileDetails()
                fileDetails.path = cursor.getString(0)
                list.add(fileDetails)
            }
            cursor.close()
            // The user may have left the screen meanwhile: then there is nothing to show them on.
            activity?.runOnUiThread {
                if (view != null) showFiles(list, category)
            }
        }.start()
    }

    /**
     * Breadth-first walk from file that collects each entry whose length is at least fiftyMb;
     * missing paths and directories whose listFiles returns null or empty are skipped.
     */
    fun getBigFileList(file: File): ArrayList<FileDetails> {
        val list = ArrayList<FileDetails>()
        val queue = LinkedList<File>()
        queue.add(file)
        while (queue.isNotEmpty()) {
            // Taking from the front makes the LinkedList a FIFO queue, so results come level by
            // level.
            val f = queue.removeAt(0)
            if (f.exists().not()) continue
            val files = f.listFiles()
            if (files == null || files.isEmpty()) continue
            for (fi in files) {
                // A 60 MB file (62,914,560 bytes) passes; a 40 MB one (41,943,040 bytes) does not.
                if (fi.length() >= fiftyMb) {
                    val details = FileDetails()
                    details.path = fi.path
                    list.add(details)
                }
                if (fi.isDirectory) queue.add(fi)
            }
        }
        return list
    }

    /**
     * Pushes a Home placeholder and a FileListFragment over the given results, titled with
     * category, and shows the listing.
     */
    fun showFiles(list: ArrayList<FileDetails>, category: String) {
        requireView().findViewById<NestedScrollView>(R.id.mainFileContainer).visibility = View.GONE
        requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        requireView().findViewById<ViewPager>(R.id.viewPager).visibility = View.VISIBLE

        var folderFragment = BaseFragment()
        folderFragment.title = "Home >"
        this.list.add(folderFragment)
        // The Home placeholder and the category list are added together, so the list is always
        // page 1. nextPage is incremented to match.
        val fileListFragment = FileListFragment(list)
        fileListFragment.title = category
        this.list.add(fileListFragment)
        adapter.updateTabs(this.list)
        // Index 1 is the category page, provided the stack was empty before the push.
        requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        // From an empty stack nextPage goes from 1 to 2, one past the category page.
        nextPage++
    }

    /**
     * Finds the first removable storage volume by reflection: getVolumeList on the storage
     * service, then isRemovable and getPath on each StorageVolume. Returns its path as a File, or
     * null when none is removable or any reflective step throws.
     */
    private fun getExternalCardDirectory(): File? {
        val storageManager =
            requireContext().getSystemService(Context.STORAGE_SERVICE)
        try {
            val storageVolumeClazz = Class.forName("android.os.storage.StorageVolume")
            val getVolumeList = storageManager!!.javaClass.getMethod("getVolumeList")
            val getPath = storageVolumeClazz.getMethod("getPath")
            val isRemovable = storageVolumeClazz.getMethod("isRemovable")
            // The invoke result is cast to a StorageVolume array so each element can be passed
            // back to the reflected methods.
            val result = getVolumeList.invoke(storageManager) as Array<StorageVolume>
            for (i in 0 until result.size) {
                val storageVolumeElement: StorageVolume = result[i]
                val removable = isRemovable.invoke(storageVolumeElement) as Boolean
                if (removable) {
                    val path = getPath.invoke(storageVolumeElement) as String
                    return File(path)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
        return null
    }
}
