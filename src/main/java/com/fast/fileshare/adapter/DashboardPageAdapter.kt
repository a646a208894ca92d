package com.fast.fileshare.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.fast.fileshare.fragment.BaseFragment

/**
 * Pages of BaseFragments titled by their title. Pages that leave the list are removed from the
 * fragment manager, so a list that shrinks and grows again shows only what it holds.
 */
class DashboardPageAdapter(fragmentManager: FragmentManager, var list: ArrayList<BaseFragment>) :
    FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment = list[position]

    override fun getCount(): Int = list.size

    override fun getPageTitle(position: Int): CharSequence = list[position].title

    override fun getItemPosition(item: Any): Int {
        val position = list.indexOf(item)
        return if (position == -1) POSITION_NONE else position
    }

    fun updateTabs(list: ArrayList<BaseFragment>) {
        this.list = list
        notifyDataSetChanged()
    }
}
