package com.vallalor.tableauauth.webauth

import okhttp3.HttpUrl

/**
 * Simple class encapsulating the effective values for a host that we are connecting to.
 */

class EffectiveHost(val effectiveHostUrl: HttpUrl, val effectiveHostName: String?)
