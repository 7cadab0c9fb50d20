package com.vallalor.mobile.securitysdk;

import android.app.Application;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import sdk.security.core.encryption.EncryptionKeyProvider;
import sdk.security.core.encryption.StringCipher;
import security.logging.SecurityLogger;

/**
 * React Native module exposing the SecuritySDK methods to encrypt and decrypt strings.
 */
public class RNSecuritySDKEncryption extends ReactContextBaseJavaModule {

  private static final String MODULE_NAME = "RNSecuritySDKEncryption";

  public RNSecuritySDKEncryption(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * This sets the SDK logger's application context; call it once at app start with the
   * Application.
   */
  public static void initSecuritySDK(Application application) {
    SecurityLogger.appContext = application;
  }

  @ReactMethod
  public void decrypt(String data, String index, Promise promise) {
    // The promise is only resolved, never rejected. An exception from the cipher propagates out of
    // this method instead.
    promise.resolve(StringCipher.decrypt(data, index));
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
