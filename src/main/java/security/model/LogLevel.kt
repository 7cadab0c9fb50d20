/*
 * Parcels by constant name. When unparceling, a null string or an unknown name throws instead of
 * falling back to Default.
 */
package security.model

import android.os.Parcel
import android.os.Parcelable

enum class LogLevel : Parcelable {
    Debug,
    Info,
    Warn,
    Error,
    Critical,
    Default;

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LogLevel> = object : Parcelable.Creator<LogLevel> {
            override fun createFromParcel(parcel: Parcel): LogLevel = LogLevel.valueOf(parcel.readString()!!)

            override fun newArray(size: Int): Array<LogLevel?> = arrayOfNulls(size)
        }
    }
}
