/*
 * Fragment that only inflates the static feature_one layout; with a null root, layout_ attributes
 * on that layout's root element are ignored.
 */
package com.fast.fileshare.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fast.fileshare.R

class FeatureOne : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return LayoutInflater.from(context).inflate(R.layout.feature_one, null)
    }
}
