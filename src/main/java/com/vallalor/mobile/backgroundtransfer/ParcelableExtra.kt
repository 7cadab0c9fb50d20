/*
 * Property delegate that binds an Intent extension property to a named Parcelable extra of type T;
 * setValue returns the Intent so writes can be chained.
 */
package com.vallalor.mobile.backgroundtransfer

import android.content.Intent
import android.os.Parcelable
import kotlin.reflect.KProperty

class ParcelableExtra<T: Parcelable>(private val name: String) {
    operator fun getValue(intent: Intent, property: KProperty<*>): T =
            intent.getParcelableExtra<T>(name)

    operator fun setValue(intent: Intent, property: KProperty<*>, value: T): Intent =
            intent.putExtra(name, value)
}
