/*
 * Connects the app's policy session to the policy framework: AppPolicySource loads its results
 * from DatabaseSessionStore on IoCoroutineScope, and AppPolicyHost wraps one such source.
 */
package com.vallalor.mobile.securitysdk

import app.storage.session.DatabaseSessionStore
import kotlinx.coroutines.CoroutineScope
import policy.result.Identifiable
import policy.result.PolicyResult
import policy.source.PolicyHost
import policy.source.PolicySource
import security.scope.IoCoroutineScope

/**
 * The app's policy session, started by [RNSecuritySDKEncryption.initSecuritySDK]: its results are
 * the ones stored for it, fetched on the security part's IO scope.
 */
class AppPolicySource(override val id: String) : PolicySource {

    override val scope: CoroutineScope
        get() = IoCoroutineScope

    /**
     * Hands the whole source to loadResults and returns its list, or null, unchanged.
     */
    override suspend fun fetchResults(): List<PolicyResult>? = DatabaseSessionStore.loadResults(this)
}

/**
 * Keeps the app's one policy session as the feed; the selection starts on it.
 */
class AppPolicyHost(override val feed: PolicySource) : PolicyHost {

    /**
     * selected is a var; feed is only its starting value.
     */
    override var selected: Identifiable = feed
}
