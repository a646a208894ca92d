/*
 * Gathers, off the main thread, details of each launchable installed app and of each package
 * archive found on external storage, for two list adapters. Installed apps are sent one at a time
 * through progress updates, which add them to the shared list and refresh the first adapter; then
 * one empty update sorts it. Archives are collected in the background and reach the second adapter
 * only in onPostExecute, after the scan ends. Each entry holds icon, label, package name, file
 * path, and size both in raw bytes and in megabytes.
 */
package com.fast.fileshare.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Environment
import android.view.View

import com.fast.fileshare.adapter.AppSelectionAdapter
import com.fast.fileshare.model.PackageDetails

import java.io.File

@SuppressLint("StaticFieldLeak")
public class AppData(
    var view: View,
    var adapter: AppSelectionAdapter,
    var adapterApk: AppSelectionAdapter,
    var context: Context
) : AsyncTask<Void, PackageDetails, Void>() {

    override fun doInBackground(vararg params: Void?): Void? {

        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // The query returns one result per launcher activity, so a package with several launcher
        // activities produces several items.
        val pkgAppsList = context.packageManager.queryIntentActivities(mainIntent, 0)
        for (i in pkgAppsList.indices) {
            val item = PackageDetails()

            item.packageIcon = (
                context.packageManager.getApplicationIcon(
                    pkgAppsList[i].activityInfo.packageName
                )
            )
            item.appName = (
                context.packageManager
                    .getApplicationLabel(pkgAppsList[i].activityInfo.applicationInfo)
                    .toString()
            )
            item.packageName = pkgAppsList[i].activityInfo.packageName
            // publicSourceDir is the readable path of the app's installed archive, and its file
            // length gives the sizes below.
            item.packageApkLocation = pkgAppsList[i].activityInfo.applicationInfo.publicSourceDir
            val fileLength =
                File(pkgAppsList[i].activityInfo.applicationInfo.publicSourceDir).length()
            item.sizeInByte = fileLength.toString()
            // Bytes are divided by 1,048,576 and shown with two decimals in the default locale:
            // 5,242,880 bytes gives 5.00, and 1,500,000 gives 1.43.
            val fileSize = String.format("%.2f", fileLength / (1024.0 * 1024.0))
            item.packageSize = fileSize

            // index is the position in the query result, set before any sorting.
            item.index = i
            // Each progress update adds the item, on the main thread where the adapter reads the
            // list, and redraws the installed-app adapter with the whole list so far.
            publishProgress(item)
        }

        // Sorting runs once all installed apps are gathered: the update without an item sorts
        // and shows the sorted order.
        publishProgress()

        var externalStorageDir = Environment.getExternalStorageDirectory()

        var sourceSd = externalStorageDir.absolutePath

        // Paths from an earlier scan are dropped, so each archive is listed once.
        fileList.clear()
        val listFile = getFile(File(sourceSd))

        for (filename in listFile) {
            // Add apk to list
            val item = PackageDetails()
            val packageInfo = context.packageManager.getPackageArchiveInfo(filename, 0)
            // Files the package manager cannot parse as an archive give null and are skipped.
            if(packageInfo != null) {
                // Pointing both paths at the archive file lets loadIcon and loadLabel below read
                // its resources, since the package is not installed.
                packageInfo.applicationInfo.sourceDir = filename
                packageInfo.applicationInfo.publicSourceDir = filename

                item.packageIcon = packageInfo.applicationInfo.loadIcon(context.packageManager)

                item.appName = (
                    packageInfo.applicationInfo.loadLabel(context.packageManager) as String
                )
                item.packageName = (
                    context.packageManager.getPackageArchiveInfo(
                        filename,
                        0
                    )!!.packageName
                )

                item.packageApkLocation = filename

                val fileLength = File(filename).length()
                val fileSize = String.format("%.2f", fileLength / (1024.0 * 1024.0))
                item.packageSize = fileSize
                item.sizeInByte = fileLength.toString()

                // Archive entries are only gathered here; no progress update shows them.
                packageDetailsApk.add(item)
            }
        }

        return null
    }

    override fun onProgressUpdate(vararg values: PackageDetails?) {
        values.forEach { packageDetails.add(it!!) }
        adapter.updateView(packageDetails)
        if (values.isEmpty()) adapter.sortList()
    }

    /**
     * Runs on the main thread after the scan and shows every archive entry at once.
     */
    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)

        adapterApk.updateView(packageDetailsApk)

    }
}
