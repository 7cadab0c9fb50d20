package com.vallalor.mobile.securitysdk;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import app.storage.session.DatabaseSessionStore;
import com.salesforce.security.core.app.SecuritySDKManager;
import sdk.security.core.encryption.EncryptionKeyProvider;
import sdk.security.core.encryption.StringCipher;
import security.logging.SecurityLogger;

/**
 * React Native module exposing the SecuritySDK methods to encrypt and decrypt strings.
 */
public class RNSecuritySDKEncryption extends ReactContextBaseJavaModule {

  private static final String MODULE_NAME = "RNSecuritySDKEncryption";

  /** Index of the key that opens the session store's database and encrypts its values. */
  private static final String STORE_KEY_INDEX = "com.salesforce.ssdk";

  public RNSecuritySDKEncryption(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Starts the security part: the SDK's application context, the app's policy session, the key of
   * the session store, the activity tracker and the process lifecycle observer. Call it once at app
   * start with the Application.
   */
  public static void initSecuritySDK(Application application) {
    SecurityLogger.ctx = application;
    SecuritySDKManager.appContext = application;
    SecuritySDKManager.sessionProvider =
        new AppPolicyHost(new AppPolicySource(application.getPackageName()));
    DatabaseSessionStore.enKey = EncryptionKeyProvider.getEncryptionKey(STORE_KEY_INDEX);
    application.registerActivityLifecycleCallbacks(
        SecuritySDKManager.SdkInstanceProvider.getLifecycleMonitor());
    ProcessLifecycleOwner.get().getLifecycle().addObserver(SecuritySDKManager.getManager());
  }

  @ReactMethod
  public void decrypt(String data, String index, Promise promise) {
    // Altered text or another index's key makes the cipher throw: the promise is rejected with it.
    try {
      promise.resolve(StringCipher.decrypt(data, index));
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void encrypt(String data, String index, Promise promise) {
    promise.resolve(StringCipher.encrypt(data, index));
  }

  @ReactMethod
  public void getEncryptionKey(String keyIndex, Promise promise) {
    promise.resolve(EncryptionKeyProvider.getEncryptionKey(keyIndex));
  }
}
