/*
 * Lists cache time source kinds and parcels each one by its constant name, which CREATOR turns
 * back into the constant with valueOf.
 */
package app.security.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Enum representing the source type for cache time measurements.
 */
enum class CacheTimeSource : Parcelable {
    Unknown,
    LastUpdated,
    Expires,
    Uptime;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<CacheTimeSource> {
        override fun createFromParcel(parcel: Parcel): CacheTimeSource {
            // A null or unrecognized name throws instead of yielding Unknown.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<CacheTimeSource?> {
            return arrayOfNulls(size)
        }
    }
}
