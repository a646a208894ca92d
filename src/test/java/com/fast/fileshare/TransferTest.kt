package com.fast.fileshare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fast.fileshare.TestHost.file
import com.fast.fileshare.TestHost.follow
import com.fast.fileshare.TestHost.idle
import com.fast.fileshare.TestHost.waitFor
import com.fast.fileshare.activity.Dashboard
import com.fast.fileshare.activity.DiscoverableDevice
import com.fast.fileshare.activity.SelectDevice
import com.fast.fileshare.activity.TransferActivity
import com.fast.fileshare.fragment.FileFragment
import com.fast.fileshare.fragment.FolderFragment
import com.fast.fileshare.model.Metadata
import com.fast.fileshare.utils.Const
import com.fast.fileshare.utils.SelectedItems
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

/** Two phones in one run, over sockets on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeersShadow::class])
class TransferTest {

    @After
    fun tearDown() = TestHost.close()

    @Before
    fun setUp() {
        // Every permission is granted, and the network location provider is enabled, before any
        // screen opens.
        TestHost.freshPhone()
        TestHost.grantAll()
        (TestHost.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).let {
            shadowOf(it).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        }
    }

    /** A phone from its launcher: through the intro (Skip) on a first run, else straight on. */
    private fun phone(): Dashboard {
        // When Splash goes straight to the Dashboard, that screen is returned; otherwise Skip,
        // with every permission granted, must open it.
        val first = TestHost.launch()
        if (first is Dashboard) return first
        first.findViewById<View>(R.id.btSkip).performClick()
        return follow(first)!!.get() as Dashboard
    }

    /**
     * Clicks the dashboard's menu button, then the action, and returns the screen that was
     * started, or null when only a toast or dialog appeared.
     */
    private fun press(dashboard: Dashboard, id: Int): ActivityController<Activity>? {
        dashboard.findViewById<View>(R.id.button).performClick()
        dashboard.findViewById<View>(id).performClick()
        idle()
        return follow(dashboard)
    }

    /**
     * Each activity keeps its own Wi-Fi Direct channel in a field named channel, and the shadow
     * keys group and connection info by that channel.
     */
    private fun channel(activity: Activity) =
        ReflectionHelpers.getField<WifiP2pManager.Channel>(activity, "channel")

    private fun p2p() = shadowOf(TestHost.app.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager)

    /** Ticks, in the FILE tab's phone storage, the rows with these names. */
    private fun selectInFileTab(dashboard: Dashboard, vararg names: String) {
        // Page 5 is the FILE tab. Phone storage opens a FolderFragment in the tab's child manager,
        // and the last one is the folder now shown.
        dashboard.findViewById<ViewPager>(R.id.viewPager).currentItem = 5
        idle()
        val files = dashboard.supportFragmentManager.fragments.first { it is FileFragment } as FileFragment
        files.requireView().findViewById<View>(R.id.phoneStorage).performClick()
        idle()
        val folder = files.childFragmentManager.fragments.last { it is FolderFragment }
        val rows = folder.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        for (name in names) {
            val row = TestHost.rows(rows)
                .first { it.findViewById<TextView>(R.id.name).text == name }
            row.findViewById<CheckBox>(R.id.checked).apply { isPressed = true; performClick() }
        }
    }

    /**
     * A dialog counts as the activity's if the activity owns it, or if it was built on a themed
     * wrapper around that activity.
     */
    private fun doneShown(activity: Activity) = ShadowDialog.getShownDialogs().any {
        it.ownerActivity == activity || (it.context as? android.view.ContextThemeWrapper)?.baseContext == activity
    }

    @Test
    fun selectedFilesArriveWholeAndAreRecordedOnBothSides() {
        // The song is 300000 bytes, and notes uses seed 7 so its bytes follow a different pattern.
        // inner is an empty subfolder, and empty is a zero-byte file.
        val song = file("song.mp3", 300_000)
        // A ticked folder: its file is sent, the folder and its subfolder are not streamed.
        val notes = file("Trip/notes.pdf", 5_000, 7)
        File(notes.parentFile, "inner").mkdirs()
        val empty = file("Trip/empty.txt", 0)

        // The receiving phone: Receive, a Wi-Fi Direct group is made and its name shown.
        val receiverPhone = phone()
        // Wi-Fi Direct is reported on before Receive is pressed, so the screen opens instead of
        // the enable dialog.
        TestHost.p2pState(true)
        idle()
        val receive = press(receiverPhone, R.id.btReceive)!!
        val discoverable = receive.get() as DiscoverableDevice
        idle()
        // The group name set on the receiver's channel is what DiscoverableDevice shows; the wait
        // accepts any text that contains Receiver.
        p2p().setGroupInfo(channel(discoverable), WifiP2pGroup().apply { networkName = "DIRECT-ab-Receiver" })
        waitFor { discoverable.findViewById<TextView>(R.id.deviceName).text.contains("Receiver") }
        // Another app covers the receiving screen for a moment; it can still receive after.
        receive.pause().stop().restart().resume()

        // The sending phone: a file and a folder ticked in the FILE tab, then Send.
        val senderPhone = phone()
        selectInFileTab(senderPhone, "song.mp3", "Trip")
        // Ticking Trip selects the folder, its subfolder and both its files, which with the song
        // makes five paths.
        assertEquals(setOf(song.path, notes.parent, notes.path, notes.parent + "/inner", empty.path), SelectedItems.map.keys)
        val select = press(senderPhone, R.id.btSend)!!.get() as SelectDevice
        // The receiver appears as a peer under the group's name, and the broadcast makes
        // SelectDevice request the list.
        PeersShadow.peers.add(WifiP2pDevice().apply { deviceName = "DIRECT-ab-Receiver"; deviceAddress = "02:00:00:00:00:01" })
        TestHost.app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        idle()
        val devices = select.findViewById<RecyclerView>(R.id.devices)
        // The list shows Receiver without the DIRECT-ab- prefix.
        assertEquals("Receiver", devices.getChildAt(0).findViewById<TextView>(R.id.name).text)
        // Choosing the peer starts connecting, which the rocket view shows.
        devices.getChildAt(0).performClick()
        idle()
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.rocket).visibility)

        // Android reports the connection; the group owner is the receiver, here 127.0.0.1.
        p2p().setConnectionInfo(channel(select), WifiP2pInfo().apply {
            groupFormed = true
            groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        })
        // A connected NetworkInfo in the broadcast is what both screens must see before each moves
        // on to a TransferActivity.
        TestHost.app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(
            WifiP2pManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        ))
        // peek leaves the intents queued, so follow can still start them.
        waitFor { shadowOf(discoverable).peekNextStartedActivity() != null && shadowOf(select).peekNextStartedActivity() != null }

        val receiving = follow(discoverable)!!.get() as TransferActivity
        val sending = follow(select)!!.get() as TransferActivity
        // Allows up to 60 s for both sides to show their finished dialog.
        waitFor(60) { doneShown(receiving) && doneShown(sending) }

        // The song lands in Music, and the PDF and the empty text file land in Documents, the
        // empty one still zero bytes long.
        assertArrayEquals(song.readBytes(), File(TestHost.storage, "Fast/Music/song.mp3").readBytes())
        assertArrayEquals(notes.readBytes(), File(TestHost.storage, "Fast/Documents/notes.pdf").readBytes())
        assertEquals(0L, File(TestHost.storage, "Fast/Documents/empty.txt").length())
        // Flushes what is due, then runs 300 ms more so the final progress updates reach the rows.
        TestHost.idle()
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        for (screen in listOf(receiving, sending)) {
            val rows = screen.findViewById<RecyclerView>(R.id.recyclerView)
            // Three rows, one per file; folders get no row.
            assertEquals(3, rows.childCount)
            // The empty file is left out of the progress check.
            for (row in TestHost.rows(rows).filter { it.findViewById<TextView>(R.id.name).text != empty.name })
                assertEquals(100, row.findViewById<ProgressBar>(R.id.progressBar).progress)
            // 305000 bytes divided by 1048576 is about 0.2909, shown as 0.29 MB.
            assertEquals("0.29 MB", screen.findViewById<TextView>(R.id.totalTransfer).text)
        }

        // Both sides recorded the files: the HISTORY tab lists them under Received and Sent.
        val later = TestHost.launch() as Dashboard
        later.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        idle()
        val history = later.supportFragmentManager.fragments.first { it.javaClass.simpleName == "HistoryFragment" }.requireView()
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, list.adapter!!.itemCount)
        history.findViewById<RadioButton>(R.id.rbSent).performClick()
        // The count is read straight after the click, without idling.
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun aSenderThatCantReachTheReceiverIsTold() {
        val song = file("song.mp3", 2 * 1024 * 1024)
        val sending = TestHost.start(Intent(TestHost.app, TransferActivity::class.java)
            .putExtra(Const.BUNDLE, arrayListOf(Metadata(song.length().toDouble(), null, song.name, song.path)))
            .putExtra(Const.IS_SENDER, true).putExtra(Const.IP_ADDRESS, "127.0.0.1")).get()
        val row = sending.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
        // Before any byte moves, the row reads zero of 2.00 MB.
        assertEquals("Transferred 0 MB of 2.00 MB", row.findViewById<TextView>(R.id.size).text)
        waitFor { ShadowToast.getTextOfLatestToast() == "Connection failed" }
    }

    @Test
    fun sendWithNothingSelectedOnlyAsks() {
        val dashboard = phone()
        // With nothing selected, Send starts no screen and only shows a toast.
        assertNull(press(dashboard, R.id.btSend))
        assertEquals("Please Select a file to send", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withWifiDirectOffTheDialogShowsInsteadOfTheNextScreen() {
        val dashboard = phone()
        // Wi-Fi Direct is reported off, so Receive opens nothing.
        TestHost.p2pState(false)
        assertNull(press(dashboard, R.id.btReceive))
        file("a.txt", 10)
        // One selected entry lets Send get past the empty-selection check, so it is stopped only
        // by Wi-Fi Direct being off; the dialog shown offers to enable Wi-Fi.
        SelectedItems.addItem("a", com.fast.fileshare.model.FileDetails())
        assertNull(press(dashboard, R.id.btSend))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.enableWifi) != null)
    }
}
