/*
 * Each encrypt call draws a fresh random IV, so the same text under the same key gives different
 * output every time; decrypt takes that IV back off the front. The key is fetched from
 * EncryptionKeyProvider on every call, so the first use of an index creates its key.
 */
package sdk.security.core.encryption

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts strings with AES-GCM under the key that [EncryptionKeyProvider] keeps for the given
 * index. The text form is Base64 of the 12-byte IV followed by the ciphertext and its 128-bit tag;
 * decrypting with another index's key, or altered text, throws.
 */
object StringCipher {

    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    private const val IV_BYTES = 12

    private const val TAG_BITS = 128

    @JvmStatic
    fun encrypt(data: String, keyIndex: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(keyIndex), GCMParameterSpec(TAG_BITS, iv))
        // Output is 12 IV bytes, then the UTF-8 bytes, then 16 tag bytes; "abc" becomes 31 bytes,
        // which is 44 Base64 characters.
        return Base64.encodeToString(iv + cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    @JvmStatic
    fun decrypt(data: String, keyIndex: String): String {
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Bytes 0 to 11 are the IV and the rest is ciphertext plus tag; input that decodes to
        // fewer than 12 bytes fails before any decryption.
        cipher.init(Cipher.DECRYPT_MODE, key(keyIndex), GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }

    private fun key(keyIndex: String) =
        SecretKeySpec(Base64.decode(EncryptionKeyProvider.getEncryptionKey(keyIndex), Base64.NO_WRAP), "AES")
}
