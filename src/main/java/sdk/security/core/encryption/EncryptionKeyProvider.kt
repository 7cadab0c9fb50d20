/*
 * Keys are kept in the preferences of SecuritySDKManager.application, so that must be set before
 * the first call. Every later call for the same index returns the same string.
 */
package sdk.security.core.encryption

import android.content.Context
import android.util.Base64
import com.salesforce.security.core.app.SecuritySDKManager
import java.security.SecureRandom

/**
 * Keys of [StringCipher]: one random 256-bit AES key per index, made on the first request for
 * that index and kept in the app's private preferences, Base64-encoded.
 */
object EncryptionKeyProvider {

    private const val KEY_STORE = "sdk.security.core.encryption.keys"

    private const val KEY_BYTES = 32

    /**
     * Synchronized so that two first calls for one index cannot each make a key, with one caller
     * left holding a key that is then overwritten.
     */
    @JvmStatic
    @Synchronized
    fun getEncryptionKey(keyIndex: String): String {
        val keys = SecuritySDKManager.application.getSharedPreferences(KEY_STORE, Context.MODE_PRIVATE)
        keys.getString(keyIndex, null)?.let { return it }
        val key = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        val encoded = Base64.encodeToString(key, Base64.NO_WRAP)
        // commit writes before it returns, so the key is stored before any text is encrypted with
        // it.
        keys.edit().putString(keyIndex, encoded).commit()
        return encoded
    }
}
