/*
 * Shows two four-column grids that the user switches between with a radio group: apps on the
 * device that have a launcher activity, and .apk archives found under external storage.
 * onViewCreated starts a background scan when the shared installed list is empty. getApps fills
 * packageDetails from the package manager and sorts that grid, then walks storage with getFile and
 * fills packageDetailsApk. Each entry is appended on the main thread and followed by
 * publishProgress, which hands both lists to their adapters. A scan that throws sets reload, and
 * the next time the fragment becomes visible, setUserVisibleHint clears both lists and scans
 * again.
 */
package com.fast.fileshare.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fast.fileshare.R
import com.fast.fileshare.adapter.AppSelectionAdapter
import com.fast.fileshare.callback.Callback
import com.fast.fileshare.model.PackageDetails
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Installed launcher apps, kept at file level so they outlive a fragment instance; while it holds
 * entries, onViewCreated does not scan.
 */
internal var packageDetails: ArrayList<PackageDetails> = ArrayList()
/**
 * Archives found under external storage; among the code here, only setUserVisibleHint clears it.
 */
internal var packageDetailsApk: ArrayList<PackageDetails> = ArrayList()

/**
 * Accumulates across every getFile call; a scan clears it before its first call.
 */
var fileList: ArrayList<String> = ArrayList()

// Recursively collects the paths of .apk files below dir into fileList
fun getFile(dir: File): ArrayList<String> {
    // listFiles gives null for unreadable or non-directory paths; such entries and empty
    // directories add nothing.
    val listFile = dir.listFiles()
    if (listFile != null && listFile.isNotEmpty())
        for (i in listFile.indices) {
            if (listFile[i].isDirectory) {
                getFile(listFile[i])
            } else {
                // The match is case-sensitive, so a name ending in .APK is not collected.
                if (listFile[i].name.endsWith(".apk"))
                    fileList.add(listFile[i].path)
            }
        }
    return fileList
}

/**
 * call is passed to both adapters, which report selections through it.
 */
class AppFragment(var call: Callback<String>) : BaseFragment() {
    lateinit var adapter: AppSelectionAdapter
    lateinit var adapterApk: AppSelectionAdapter
    /**
     * Set when a scan throws and reset when one completes; setUserVisibleHint reads it to decide
     * whether to rescan.
     */
    var reload = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = LayoutInflater.from(context).inflate(R.layout.app_fragment, null, false)
        // Both adapters are built on the shared lists, and publishProgress later passes those same
        // lists to updateView.
        adapter = AppSelectionAdapter(packageDetails, call)
        adapterApk = AppSelectionAdapter(packageDetailsApk, call)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerViewApk).adapter = adapterApk
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(requireContext(), 4)
        view.findViewById<RecyclerView>(R.id.recyclerViewApk).layoutManager =
            GridLayoutManager(requireContext(), 4)
        val radioGroup = view.findViewById<RadioGroup>(R.id.radioGroupAppFragment)
        // Switching between options only toggles visibility, so both grids keep their contents.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == view.findViewById<RadioButton>(R.id.rbInstalled).id) {
                view.findViewById<RecyclerView>(R.id.recyclerViewApk).visibility =
                    View.GONE
                view.findViewById<RecyclerView>(R.id.recyclerView).visibility =
                    View.VISIBLE
            } else if (checkedId == view.findViewById<RadioButton>(R.id.rbPackage).id) {
                view.findViewById<RecyclerView>(R.id.recyclerViewApk).visibility =
                    View.VISIBLE
                view.findViewById<RecyclerView>(R.id.recyclerView).visibility =
                    View.GONE
            }
        }
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Rescans only after a failed scan. The lists are cleared first, on the main thread where
        // the grids read them, because onViewCreated skips scanning while packageDetails holds
        // entries.
        if (isVisibleToUser && reload) {
            packageDetailsApk.clear()
            packageDetails.clear()
            publishProgress()
            GlobalScope.launch {
                onViewCreated(requireView(), null)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The scan runs off the main thread, and getApps posts each list change back to it.
        GlobalScope.launch {
            if (packageDetails.isEmpty())
                try {
                    getApps()
                    reload = false
                } catch (e: Exception) {
                    // Any exception, not only NameNotFoundException, ends the scan early and keeps
                    // whatever was already added to both lists.
                    reload = true
                }
        }
    }

    /**
     * Must run on the main thread because the adapters update views; every call pushes both full
     * lists.
     */
    fun publishProgress() {
        adapter.updateView(packageDetails)
        adapterApk.updateView(packageDetailsApk)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getApps() {
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Results come one per launcher activity, so an app with two launcher activities is listed
        // twice and an app with none is not listed.
        val availableActivities = requireContext().packageManager.queryIntentActivities(mainIntent, 0)

        for (x in availableActivities.indices) {
            val packageDetails = PackageDetails()
            packageDetails.packageIcon =
                requireContext().packageManager.getApplicationIcon(availableActivities[x].activityInfo.packageName)
            packageDetails.appName =
                requireContext().packageManager.getApplicationLabel(availableActivities[x].activityInfo.applicationInfo)
                    .toString()
            packageDetails.packageName = availableActivities[x].activityInfo.packageName
            packageDetails.packageApkLocation =
                availableActivities[x].activityInfo.applicationInfo.publicSourceDir
            // length is in bytes; for 5,242,880 bytes, fileSizeMB is 5242880 / 1048576 = "5.00".
            // String.format uses the default locale, so the separator may be a comma.
            val length: Long = File(availableActivities[x].activityInfo.applicationInfo.publicSourceDir).length()
            packageDetails.sizeInByte = length.toString()
            val fileSizeMB = String.format("%.2f", length / (1024.0 * 1024.0))
            packageDetails.packageSize = fileSizeMB
            // index is the position in the query result, not the position after sortList.
            packageDetails.index = x
            // Added on the main thread, where the grid reads the list. Qualified because the local
            // val packageDetails shadows the shared list. Refreshing after each app lets the grid
            // fill in while the scan is still running.
            requireActivity().runOnUiThread {
                com.fast.fileshare.fragment.packageDetails.add(packageDetails)
                publishProgress()
            }
        }
        // Posted after every per-app post, and posts run in order, so the sort sees every
        // installed app.
        requireActivity().runOnUiThread {
            publishProgress()
            adapter.sortList()
        }
        val fileLocation = Environment.getExternalStorageDirectory().absolutePath
        // Paths from an earlier scan are dropped, so each archive is listed once.
        fileList.clear()
        for (apkPath in getFile(File(fileLocation))) {
            val packageDetails = PackageDetails()
            val packageInfo = requireContext().packageManager.getPackageArchiveInfo(
                apkPath, 0
            )
            // getPackageArchiveInfo gives null for files it cannot parse, and those paths are
            // skipped.
            if (packageInfo != null) {
                // Pointing both source paths at the archive lets loadIcon and loadLabel read
                // resources from that file.
                packageInfo.applicationInfo.sourceDir = apkPath
                packageInfo.applicationInfo.publicSourceDir = apkPath
                packageDetails.packageIcon =
                    packageInfo.applicationInfo.loadIcon(requireContext().packageManager)
                packageDetails.appName =
                    packageInfo.applicationInfo.loadLabel(requireContext().packageManager) as String

                packageDetails.packageName = requireContext().packageManager.getPackageArchiveInfo(
                    apkPath, 0
                )!!.packageName
                packageDetails.packageApkLocation = apkPath
                val length = File(apkPath).length()
                val fileSizeMB = String.format("%.2f", length / (1024.0 * 1024.0))
                packageDetails.packageSize = fileSizeMB
                packageDetails.sizeInByte = length.toString()
                // Added and shown on the main thread, as the installed apps are.
                requireActivity().runOnUiThread {
                    packageDetailsApk.add(packageDetails)
                    publishProgress()
                }
            }
        }
    }
}
