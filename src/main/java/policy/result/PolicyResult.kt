/*
 * Holds one policy check's outcome as plain values and writes it to an Android Parcel by hand.
 * writeToParcel and CREATOR must handle the fields in the same order, because the parcel carries
 * no field names.
 */
package policy.result

import android.os.Parcel
import android.os.Parcelable
import security.model.LogLevel

/**
 * Denotes policy result. Parcels its fields in declaration order (kotlinx.parcelize's compiler
 * plugin does not run with this build's Kotlin compiler, so the parcel code is written here).
 */
data class PolicyResult @JvmOverloads constructor(

    val devName: String,

    val name: String,

    val description: String,

    val mitigation: String,

    val passed: Boolean,

    val actual: String,

    val expected: String,

    val action: LogLevel,

) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes the four strings first, then passed, then the last two strings, and finally lets
     * LogLevel add its own fields. Adding a field means updating both this method and
     * createFromParcel at the same position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(devName)
        out.writeString(name)
        out.writeString(description)
        out.writeString(mitigation)
        // Parcel has no boolean writer here, so passed is stored as 1 or 0 and read back as true
        // for any non-zero value.
        out.writeInt(if (passed) 1 else 0)
        out.writeString(actual)
        out.writeString(expected)
        action.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PolicyResult> = object : Parcelable.Creator<PolicyResult> {
            // Reads in exactly the order writeToParcel writes. The !! only throws if the parcel
            // holds a null string, which writeToParcel never writes because every field is
            // non-null.
            override fun createFromParcel(parcel: Parcel): PolicyResult = PolicyResult(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                LogLevel.CREATOR.createFromParcel(parcel)
            )

            // Used by the platform when it unparcels arrays. The slots start out null.
            override fun newArray(size: Int): Array<PolicyResult?> = arrayOfNulls(size)
        }
    }
}
