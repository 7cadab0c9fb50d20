/*
 * Property delegate that binds an Intent extension property to a named string extra; setValue
 * returns the Intent so writes can be chained.
 */
package com.vallalor.mobile.backgroundtransfer

import android.content.Intent
import kotlin.reflect.KProperty

class StringExtra(private val name: String) {
    operator fun getValue(intent: Intent, property: KProperty<*>): String =
            intent.getStringExtra(name)

    operator fun setValue(intent: Intent, property: KProperty<*>, value: String): Intent =
            intent.putExtra(name, value)
}
