/*
 * Supplies the host side the app needs under Robolectric, plus the helpers the tests share.
 * launch, follow and start build activities and record their controllers in one list, so that
 * close can tear them all down after each test. freshPhone and setUpPhone reset the global state
 * the app keeps between screens. MediaProvider answers MediaStore queries from a static row list,
 * and register clears that list. PeersShadow answers Wi-Fi Direct discovery from a static peer
 * list.
 */
package com.fast.fileshare

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.fast.fileshare.fragment.audioList
import com.fast.fileshare.fragment.fileList
import com.fast.fileshare.fragment.musicFolderList
import com.fast.fileshare.fragment.packageDetails
import com.fast.fileshare.fragment.packageDetailsApk
import com.fast.fileshare.fragment.photoFolderList
import com.fast.fileshare.fragment.photoList
import com.fast.fileshare.fragment.videoList
import com.fast.fileshare.fragment.videoListFolder
import com.fast.fileshare.utils.SelectedItems
import com.orhanobut.hawk.Hawk
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager
import java.io.File
import java.time.Duration

/**
 * The host's part of the tests: what Android itself would give the app (MediaStore rows, the
 * Wi-Fi Direct peer list), and small helpers to run the app's own screens.
 */
object TestHost {
    /**
     * A getter, so each test reads the application Robolectric made for it rather than a kept one.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val storage: File get() = Environment.getExternalStorageDirectory()

    /** The app's start: Splash initialises Hawk and routes. */
    fun launch(): Activity {
        // setup runs create, start and resume, and the controller is kept for close. Because of
        // !!, launch fails if Splash starts nothing.
        val splash = Robolectric.buildActivity(com.fast.fileshare.splash.Splash::class.java).also { started.add(it) }.setup().get()
        return follow(splash)!!.get()
    }

    /** Starts, as Android would, the activity that [from] asked for last. */
    fun follow(from: Activity): ActivityController<Activity>? {
        // Returns null without starting anything when no intent for this app is queued.
        return start(started(from) ?: return null)
    }

    /** The last screen of this app that [from] asked for; the permission prompt is the host's. */
    fun started(from: Activity): Intent? {
        // Each call removes the intent it returns from the queue. Intents for other packages, such
        // as the permission prompt, are dropped along the way, and a later call won't see the
        // intent returned here.
        var intent = shadowOf(from).nextStartedActivity
        while (intent != null && intent.component?.packageName != app.packageName) {
            intent = shadowOf(from).nextStartedActivity
        }
        return intent
    }

    private val started = ArrayList<ActivityController<out Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): ActivityController<Activity> {
        // The target class comes from the intent's component name; visible attaches the window so
        // views lay out and take clicks.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).also { started.add(it) }.setup().visible()
    }

    /** Closes the screens a test opened, as leaving the app would, before the next test's app. */
    fun close() {
        // Closes the newest screen first; a controller that is already finished, or fails to move
        // on, is skipped so the rest still close.
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    /** A fresh phone: Hawk as Splash builds it, and none of the app's lists left from a run before. */
    fun freshPhone() {
        // Robolectric's native graphics set up their JNI buffer classes on first use; done first on
        // a worker thread (Glide's decoders) that aborts the JVM, so the test thread does it here.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        // Clears Glide's singleton so nothing from the previous test's application is reused.
        com.bumptech.glide.Glide.tearDown()
        // These top-level flags, and the lists below, are process-wide and would otherwise keep
        // their values from the previous test.
        com.fast.fileshare.activity.wifiEnabled = false
        com.fast.fileshare.activity.locationEnabled = false
        // Hawk is rebuilt on the new application, as Splash builds it.
        Hawk.init(app).build()
        SelectedItems.map.clear()
        listOf(packageDetails, packageDetailsApk, fileList, photoList, photoFolderList, audioList,
            musicFolderList, videoList, videoListFolder).forEach { it.clear() }
    }

    /** A phone past its intro, whose rate dialog was answered "never". */
    fun setUpPhone() {
        freshPhone()
        Hawk.put(com.fast.fileshare.utils.Const.IS_SETUPED, true)
        Hawk.put(com.fast.fileshare.utils.Const.NEVER, true)
    }

    /**
     * Returns only the children laid out at this moment, not every adapter item, so tests wait or
     * idle first.
     */
    fun rows(view: androidx.recyclerview.widget.RecyclerView) = (0 until view.childCount).map { view.getChildAt(it) }

    /**
     * Grants the four storage and network permissions plus both location ones.
     */
    fun grantAll() {
        shadowOf(app).grantPermissions(
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.CHANGE_NETWORK_STATE", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
        )
    }

    /**
     * Runs the main-looper tasks that are due now, without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that other threads hand to it. */
    fun waitFor(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    fun file(path: String, size: Int, seed: Int = size): File {
        val f = File(storage, path)
        f.parentFile!!.mkdirs()
        // Each byte depends on its index and on seed, which defaults to size. Files of equal size
        // with different seeds therefore differ, and a misplaced or shifted byte fails a content
        // comparison.
        f.writeBytes(ByteArray(size) { ((it * 31 + seed) % 251).toByte() })
        return f
    }

    /** Gives [file] a short, valid PCM WAV body, so the player has something to get ready on. */
    fun wav(file: File) {
        // Writes 8000 zero bytes after a 44-byte header describing 16-bit mono audio at 8000 Hz,
        // which gives a byte rate of 16000, a block align of 2 and half a second of silence. The
        // RIFF size, 36 + 8000, counts everything after the chunk's own 8-byte preamble.
        val data = ByteArray(8000)
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        file.writeBytes(header.array() + data)
    }

    /**
     * Broadcasts that Wi-Fi Direct is on or off, as the system would, to whatever receivers the
     * app has registered.
     */
    fun p2pState(enabled: Boolean) = app.sendBroadcast(
        Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(
            WifiP2pManager.EXTRA_WIFI_STATE,
            if (enabled) WifiP2pManager.WIFI_P2P_STATE_ENABLED else WifiP2pManager.WIFI_P2P_STATE_DISABLED
        )
    )
}

/**
 * MediaStore's provider as the host gives it: every query answers the rows the test put in
 * [rows], for the columns asked; MediaStore.Files queries keep rows whose path ends as a
 * "_data LIKE '%.ext'" term of the selection asks.
 */
class MediaProvider : ContentProvider() {
    /**
     * Static, so the instance Robolectric creates and the tests share one list.
     */
    companion object {
        val rows = ArrayList<Map<String, Any?>>()

        fun register() {
            rows.clear()
            // Bound to MediaStore's authority, so every MediaStore URI, whether images, audio,
            // video or files, reaches this provider.
            Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        // Pulls out the ending of each LIKE '%...' term: for _data LIKE '%.mp3' OR _data LIKE
        // '%.wav' that gives .mp3 and .wav, and a selection with no such term keeps every row. The
        // URI, arguments and sort order are ignored, so rows come back in the order they were
        // added.
        val endings = Regex("LIKE '%([^']+)'").findAll(selection ?: "").map { it.groupValues[1] }.toList()
        val cursor = MatrixCursor(projection)
        rows.filter { row -> endings.isEmpty() || endings.any { (row["_data"] as String).endsWith(it) } }
            .forEach { row -> cursor.addRow(projection!!.map { row[it] }.toTypedArray()) }
        return cursor
    }

    /**
     * Writes do nothing, since the tests only read.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * Wi-Fi Direct's peer discovery, which Robolectric's shadow leaves out: discovery succeeds and the
 * peer list is the one the test sets.
 */
@Implements(WifiP2pManager::class)
class PeersShadow : ShadowWifiP2pManager() {
    companion object {
        val peers = ArrayList<WifiP2pDevice>()
    }

    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        // Reports success at once without finding anything; peers come only through requestPeers.
        listener?.onSuccess()
    }

    @Implementation
    protected fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) {
        // Hands over a copy, so later changes to peers don't reach a list already delivered.
        listener.onPeersAvailable(WifiP2pDeviceList(ArrayList(peers)))
    }
}
