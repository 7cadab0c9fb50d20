package com.vallalor.mobile.securitysdk

import android.app.Application
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RNSecuritySDKEncryptionTest {

    private lateinit var module: RNSecuritySDKEncryption

    private fun call(method: (PromiseImpl) -> Unit): Any? {
        var value: Any? = null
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
        assertEquals(key, call { module.getEncryptionKey("1", it) })
        assertNotEquals(key, call { module.getEncryptionKey("2", it) })
    }

    @Test
    fun decryptingWithAnotherIndexKeyFails() {
        val encrypted = call { module.encrypt("sign-in state", "1", it) } as String
        assertThrows(AEADBadTagException::class.java) { module.decrypt(encrypted, "2", PromiseImpl(null, null)) }
    }
}
