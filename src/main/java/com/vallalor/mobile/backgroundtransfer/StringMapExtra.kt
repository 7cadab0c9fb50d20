/*
 * Property delegate that stores a string-to-string map in an Intent as a nested Bundle, one string
 * entry per key, and rebuilds the map from that Bundle on read.
 */
package com.vallalor.mobile.backgroundtransfer

import android.content.Intent
import android.os.Bundle
import kotlin.reflect.KProperty

class StringMapExtra(private val name: String) {
    operator fun getValue(intent: Intent, property: KProperty<*>): Map<String, String> {
        val bundle = intent.getBundleExtra(name)

        // Each key in the bundle is read back with getString, so a map written by setValue
        // round-trips; for example, {Accept to json} comes back unchanged.
        return bundle
                .keySet()
                .map { k -> k to bundle.getString(k) }
                .toMap()
    }

    operator fun setValue(intent: Intent, property: KProperty<*>, value: Map<String, String>) {
        val bundle = Bundle().apply {
            value.forEach { (k, v) -> putString(k, v) }
        }

        intent.putExtra(name, bundle)
    }
}
