/*
 * Property delegate that binds an Intent extension property to a named string extra; reading an
 * extra that was never set gives null.
 */
package com.vallalor.mobile.backgroundtransfer

import android.content.Intent
import kotlin.reflect.KProperty

class NullableStringExtra(private val name: String?) {
    operator fun getValue(intent: Intent, property: KProperty<*>) =
            intent.getStringExtra(name)

    operator fun setValue(intent: Intent, property: KProperty<*>, value: String?): Intent =
            intent.putExtra(name, value)
}
