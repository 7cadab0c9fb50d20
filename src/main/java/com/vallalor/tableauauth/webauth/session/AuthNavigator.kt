/*
 * Navigation contract that extends AuthCompletionListener to open web-auth screens, URIs or
 * fragments. awaitCompletion suspends, so it must be called from a coroutine.
 */
package com.vallalor.tableauauth.webauth.session

import android.net.Uri
import androidx.fragment.app.Fragment
import com.vallalor.tableauauth.webauth.AuthCompletionListener
import com.vallalor.tableauauth.webauth.BaseWebAuthFragment

interface AuthNavigator : AuthCompletionListener {
    fun openScreen(screen: BaseWebAuthFragment)
    fun openUri(uri: Uri)

    fun openFragment(fragment: Fragment)

    suspend fun awaitCompletion()
}
