package app.security.resources

import android.content.res.Resources
import com.salesforce.security.core.app.SecuritySDKManager
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Provides access to application resources through the Security SDK.
 *
 * This utility class abstracts resource access through the SecuritySDKManager,
 * allowing for consistent resource retrieval in various contexts.
 */
object AppResources {
    /**
     * Date formatters created when this object is initialized.
     */
    private val verboseDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale. SimpleDateFormat keeps
     * internal state, so these shared instances must not be used from several threads at once.
     */
    private val compressedDateFormat = SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH)

    /**
     * Gets the application resources from the Security SDK.
     *
     * @return The Resources instance from the application context
     */
    fun getAppResources(): Resources {
        // This resolves through the application context, so resources follow the app-wide
        // configuration rather than an activity's overrides.
        return SecuritySDKManager.application.resources
    }

    /**
     * Gets a quantity string resource.
     *
     * @param id The resource ID of the plural string
     * @param quantity The quantity to use for pluralization
     * @return The localized string resource
     */
    fun getAppQuantityString(id: Int, quantity: Int): String {
        // This picks the plural form for the quantity but does not substitute format arguments, so
        // a "%d" in the plural stays literal.
        return getAppResources().getQuantityString(id, quantity)
    }

    /**
     * Gets a string resource by ID.
     *
     * @param stringId The resource ID of the string
     * @return The localized string resource
     */
    fun getAppString(stringId: Int): String {
        // An unknown id throws Resources.NotFoundException instead of returning an empty string.
        return SecuritySDKManager.application.getString(stringId)
    }
}
