/*
 * Lets a host learn when a session ends and when a fragment attaches.
 */
package com.vallalor.tableauauth.webauth

import androidx.fragment.app.Fragment

interface FragmentCallbacks {
    fun onSessionEnded()
    fun onFragmentAttached(fragment: Fragment)
}
