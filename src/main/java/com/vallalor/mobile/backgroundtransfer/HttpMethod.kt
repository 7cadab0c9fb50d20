package com.vallalor.mobile.backgroundtransfer

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable so the method can travel in an Intent through ParcelableExtra.
 */
@Parcelize
enum class HttpMethod : Parcelable {
    DELETE,
    GET,
    POST,
    PUT
}
