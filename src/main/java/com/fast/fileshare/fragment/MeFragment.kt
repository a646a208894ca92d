package com.fast.fileshare.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fast.fileshare.R

/**
 * The page about this device, shown over the tabs from the drawer's "Me".
 */
class MeFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_me, container, false)
        view.findViewById<TextView>(R.id.deviceName).text = Build.MODEL + " (" + Build.DEVICE + ")"
        return view
    }
}
