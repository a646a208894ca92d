/*
 * Fragment base that adds a mutable title, empty by default.
 */
package com.fast.fileshare.fragment

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    var title=""
}
