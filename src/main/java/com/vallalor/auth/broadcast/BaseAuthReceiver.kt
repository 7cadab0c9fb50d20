/*
 * Common BroadcastReceiver base type that LocalBroadcaster registers and unregisters.
 */
package com.vallalor.auth.broadcast

import android.content.BroadcastReceiver

internal abstract class BaseAuthReceiver : BroadcastReceiver()
