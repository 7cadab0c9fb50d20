/*
 * Lists the HTTP methods a download may use and makes them Parcelable by writing the constant's
 * name, so a method can travel inside an Intent.
 */
package com.vallalor.mobile.backgroundtransfer

import android.os.Parcel
import android.os.Parcelable

enum class HttpMethod : Parcelable {
    DELETE,
    GET,
    POST,
    PUT;

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HttpMethod> {
            // Reads back the name that writeToParcel wrote; valueOf throws for a name that matches
            // no constant.
            override fun createFromParcel(parcel: Parcel) = valueOf(parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<HttpMethod>(size)
        }
    }
}
