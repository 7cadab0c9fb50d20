package policy.result

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import security.model.LogLevel

/**
 * Denotes policy result.
 */
@Parcelize
data class PolicyResult @JvmOverloads constructor(

    val devName: String,

    val name: String,

    val description: String,

    val mitigation: String,

    val passed: Boolean,

    val actual: String,

    val expected: String,

    val action: LogLevel,

) : Parcelable
