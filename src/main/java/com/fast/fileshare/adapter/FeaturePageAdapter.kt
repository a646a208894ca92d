/*
 * Supplies a fragment pager with three fixed pages: position 0 gives FeatureOne, 1 gives
 * FeatureTwo, and any other position gives FeatureThree. Only the page on screen is resumed.
 */
package com.fast.fileshare.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.fast.fileshare.fragment.FeatureOne
import com.fast.fileshare.fragment.FeatureThree
import com.fast.fileshare.fragment.FeatureTwo

class FeaturePageAdapter(fragmentManager: FragmentManager):FragmentPagerAdapter(fragmentManager,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {

        return when(position){
            0-> FeatureOne()
            1-> FeatureTwo()
            else-> FeatureThree()
        }
    }

    override fun getCount(): Int =3
}
