/*
 * Runs a three-page onboarding pager whose Next and Skip buttons both lead to the Dashboard once
 * permissions are in place. Next moves one page forward, and on the third page it asks for
 * permissions. Skip asks for them from any page. requestPermission either reports that all five
 * permissions are already granted or starts the system request and returns false, and
 * onRequestPermissionsResult then finishes the same step. Each path creates the storage folders,
 * then calls startActivity with Dashboard, then finishes this activity.
 */
package com.fast.fileshare.activity

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.CHANGE_NETWORK_STATE
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.fast.fileshare.R
import com.fast.fileshare.adapter.FeaturePageAdapter
import java.io.File

class MainActivity : BaseActivity() {
    /**
     * Set in onCreate before the pager gets it; being lateinit, reading it before onCreate throws.
     */
    lateinit var fragmentPagerAdapter: PagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fragmentPagerAdapter = FeaturePageAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPager).adapter = fragmentPagerAdapter

        findViewById<ImageButton>(R.id.btNext).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // Position 2 is the third and last page, so only there does Next check
                // permissions, for example currentItem 2 with all five granted leaves for the
                // Dashboard.
                if (findViewById<ViewPager>(R.id.viewPager).currentItem == 2 && requestPermission()){
                    createSaveDirectory()
                    startActivity(Dashboard::class.java)
                    finish()
                }
                // This runs whether or not the branch above was taken, so from page 0 it moves to
                // page 1, and after a permission request it still asks for one page past the
                // current one.
                findViewById<ViewPager>(R.id.viewPager)
                    .setCurrentItem(findViewById<ViewPager>(R.id.viewPager).currentItem + 1)
            }
        })

        findViewById<Button>(R.id.btSkip).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // Unlike Next, Skip checks permissions from whichever page is showing.
                if (requestPermission()){
                    createSaveDirectory()
                    startActivity(Dashboard::class.java)
                    finish()
                }
            }
        })

        // Keeps the three radio buttons in step with the page shown, whether the page changed by
        // swiping or by Next.
        findViewById<ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    // Only positions 0 to 2 are handled; any other position leaves the radio
                    // buttons as they were.
                    when(position){
                        0 -> findViewById<RadioButton>(R.id.radioOne).isChecked = true
                        1 -> findViewById<RadioButton>(R.id.radioTwo).isChecked = true
                        2 -> findViewById<RadioButton>(R.id.radioThree).isChecked = true
                    }
                }

            })
    }

    /**
     * Returns true only when all five permissions are already granted, for example storage granted
     * but location denied gives false. On false the system dialog is started with request code
     * 2000, and its answer arrives later in onRequestPermissionsResult.
     */
    fun requestPermission(): Boolean{
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, CHANGE_NETWORK_STATE) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, ACCESS_NETWORK_STATE) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
            ) {
            return true
        }
        else
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    WRITE_EXTERNAL_STORAGE,
                    READ_EXTERNAL_STORAGE,
                    CHANGE_NETWORK_STATE,
                    ACCESS_FINE_LOCATION,
                    ACCESS_NETWORK_STATE
                ), 2000
            )
        return false
    }

    /**
     * The request code is not checked, and only the first two results are read, which in the
     * requested array's order are write and read storage, so location or network denials do not
     * stop the move to the Dashboard.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results are empty when the permission request was cancelled
        if (grantResults.size >= 2 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            grantResults[1] == PackageManager.PERMISSION_GRANTED){

            createSaveDirectory()
            startActivity(Dashboard::class.java)
            finish()
        }
    }

    /**
     * Builds Fast and its eight subfolders only when Fast is missing, so an existing Fast folder
     * gets no subfolders added. The results of mkdir are not checked.
     */
    fun createSaveDirectory(){
        if(!File(Environment.getExternalStorageDirectory().absolutePath + "/Fast").exists()) {
            File(Environment.getExternalStorageDirectory().absolutePath + "/Fast")
                .mkdir()
            File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Apk"
            ).mkdir()
            File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Documents"
            ).mkdir()
            File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Music"
            ).mkdir()
            File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Video"
            ).mkdir()
            File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/EBooks"
            ).mkdir()
            File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Others"
            ).mkdir()
            File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Image"
            ).mkdir()
            File(
                Environment.getExternalStorageDirectory().absolutePath + "/Fast/Archive"
            ).mkdir()
        }
    }
}
