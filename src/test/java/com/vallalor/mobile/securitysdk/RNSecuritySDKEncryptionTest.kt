/*
 * Tests the encryption module that JS uses. Strings are encrypted and decrypted under a key chosen
 * by an index string, and the key for an index can be fetched. initSecuritySDK runs on the
 * application before each module is built. call() returns whatever the promise was settled with,
 * either the resolved value or the rejection map.
 */
package com.vallalor.mobile.securitysdk

import android.app.Application
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RNSecuritySDKEncryptionTest {

    private lateinit var module: RNSecuritySDKEncryption

    private fun call(method: (PromiseImpl) -> Unit): Any? {
        var value: Any? = null
        // Both callbacks write the same variable, so callers tell success from rejection by the
        // value's type.
        method(PromiseImpl({ args -> value = args[0] }, { args -> value = args[0] }))
        return value
    }

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        RNSecuritySDKEncryption.initSecuritySDK(app)
        module = RNSecuritySDKEncryption(ReactApplicationContext(app))
    }

    @Test
    fun encryptsAndDecryptsForJsUnderTheKeyOfAnIndex() {
        val encrypted = call { module.encrypt("sign-in state", "1", it) } as String
        assertNotEquals("sign-in state", encrypted)
        assertEquals("sign-in state", call { module.decrypt(encrypted, "1", it) })

        val key = call { module.getEncryptionKey("1", it) }
        // The same index gives the same key on repeated calls, and another index gives a different
        // one.
        assertEquals(key, call { module.getEncryptionKey("1", it) })
        assertNotEquals(key, call { module.getEncryptionKey("2", it) })
    }

    @Test
    fun decryptingWithAnotherIndexKeyRejects() {
        val encrypted = call { module.encrypt("sign-in state", "1", it) } as String
        // Decrypting under index 2's key rejects instead of returning text.
        val rejection = call { module.decrypt(encrypted, "2", it) } as ReadableMap
        // The rejection has the code React Native uses when it is given no code of its own.
        assertEquals("EUNSPECIFIED", rejection.getString("code"))
    }
}
