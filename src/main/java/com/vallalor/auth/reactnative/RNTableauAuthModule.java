/*
 * A React Native bridge module that exposes sign-in and token calls to JavaScript. Each exported
 * method reads its arguments from the options map, calls one shared TableauAuth instance, and
 * settles the Promise from that instance's callback. Successful results go out as toJson output
 * converted to a WritableMap by convertJsonToMap, and incoming token maps go the other way through
 * convertMapToJson. A failed AuthResult that carries a cause gets a userInfo map built by
 * authErrorToJsonObject.
 */
package com.vallalor.auth.reactnative;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.vallalor.auth.AuthData;
import com.vallalor.auth.AuthError;
import com.vallalor.auth.AuthResult;
import com.vallalor.auth.TableauAuth;
import com.vallalor.auth.AuthToken;
import com.vallalor.auth.ProxyAuthSuccess;
import com.vallalor.auth.TableauException;
import com.vallalor.auth.WebViewLoadException;

import java.util.Iterator;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module holds no per-call state; every call goes through the static authenticator returned by
 * getAuthenticatorInstance.
 */
public class RNTableauAuthModule extends ReactContextBaseJavaModule {
  /**
   * Static, so the instance is shared by every module instance in the process and outlives any
   * single React context.
   */
  private static TableauAuth sAuthenticator = null;
  private final ReactApplicationContext reactContext;

  public RNTableauAuthModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  /**
   * Builds the userInfo payload for a rejected promise. "domain" and "code" are set only for
   * WebViewLoadException and TableauException; for any other Throwable the map holds just
   * "message" and an empty "nativeStackAndroid". Codes are sent as strings, so a web view error
   * code of 7 becomes "7".
   */
  private static JSONObject authErrorToJsonObject(Throwable error) throws JSONException {
    JSONObject errorMap = new JSONObject();

    errorMap.put("message", error.getMessage());
    // The zero-length default is what leaves the stack array empty for throwables of neither
    // handled type.
    StackTraceElement[] stackTrace = new StackTraceElement[0];
    if (error instanceof WebViewLoadException) {
      errorMap.put("domain", "TableauWebViewError");
      errorMap.put("code", Integer.toString(((WebViewLoadException) error).getWebviewErrorCode()));
      stackTrace = error.getStackTrace();
    } else if (error instanceof TableauException) {
      // For a TableauException that wraps another throwable, the cause's stack frames are reported
      // instead of the wrapper's own.
      if (error.getCause() != null) {
        stackTrace = error.getCause().getStackTrace();
      } else {
        stackTrace = error.getStackTrace();
      }

      errorMap.put("domain", "TableauError");
      errorMap.put("code", Integer.toString(((TableauException) error).getCode().getCode()));
    }
    JSONArray stackTraceArray = new JSONArray();
    // Each frame becomes one object with class, file, line and method, kept in the throwable's
    // frame order.
    for (StackTraceElement stackTraceElement : stackTrace) {
      JSONObject stackTraceElementMap = new JSONObject();
      stackTraceElementMap.put("declaringClass", stackTraceElement.getClassName());
      stackTraceElementMap.put("file", stackTraceElement.getFileName());
      stackTraceElementMap.put("lineNumber", stackTraceElement.getLineNumber());
      stackTraceElementMap.put("methodName", stackTraceElement.getMethodName());
      stackTraceArray.put(stackTraceElementMap);
    }
    errorMap.put("nativeStackAndroid", stackTraceArray);
    return errorMap;
  }

  /**
   * Converts a JavaScript array to JSON. Every Number becomes a double, so 3 arrives as 3.0. Null
   * entries hit the default branch and are skipped, so [1, null, "a"] becomes [1.0, "a"] and later
   * indices shift down by one.
   */
  private static JSONArray convertArrayToJson(ReadableArray array) throws JSONException {
    JSONArray converted = new JSONArray();
    for (int i = 0; i < array.size(); i++) {
      switch (array.getType(i)) {
        case Boolean:
          converted.put(array.getBoolean(i));
          break;
        case Number:
          converted.put(array.getDouble(i));
          break;
        case String:
          converted.put(array.getString(i));
          break;
        case Map:
          converted.put(convertMapToJson(array.getMap(i)));
          break;
        case Array:
          converted.put(convertArrayToJson(array.getArray(i)));
          break;
        default:
          break;
      }
    }
    return converted;
  }

  /**
   * Converts a JSON array into a bridge array, keeping Integer and Double apart. Any other value
   * type falls to the last branch and is pushed as its string form, so a Long such as 5000000000
   * arrives in JavaScript as the string "5000000000", and JSONObject.NULL arrives as "null".
   */
  private static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
    WritableArray array = new WritableNativeArray();

    for (int i = 0; i < jsonArray.length(); i++) {
      Object value = jsonArray.get(i);
      if (value instanceof JSONObject) {
        array.pushMap(convertJsonToMap((JSONObject) value));
      } else if (value instanceof JSONArray) {
        array.pushArray(convertJsonToArray((JSONArray) value));
      } else if (value instanceof Boolean) {
        array.pushBoolean((Boolean) value);
      } else if (value instanceof Integer) {
        array.pushInt((Integer) value);
      } else if (value instanceof Double) {
        array.pushDouble((Double) value);
      } else if (value instanceof String) {
        array.pushString((String) value);
      } else {
        array.pushString(value.toString());
      }
    }

    return array;
  }

  /**
   * Same value rules as convertJsonToArray but keyed, with entries written in the order
   * jsonObject.keys() yields them. Nested objects and arrays are converted recursively, so the
   * whole tree is copied into native bridge types.
   */
  private static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
    WritableMap map = new WritableNativeMap();

    Iterator<String> iterator = jsonObject.keys();
    while (iterator.hasNext()) {
      String key = iterator.next();
      Object value = jsonObject.get(key);
      if (value instanceof JSONObject) {
        map.putMap(key, convertJsonToMap((JSONObject) value));
      } else if (value instanceof JSONArray) {
        map.putArray(key, convertJsonToArray((JSONArray) value));
      } else if (value instanceof Boolean) {
        map.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        map.putInt(key, (Integer) value);
      } else if (value instanceof Double) {
        map.putDouble(key, (Double) value);
      } else if (value instanceof String) {
        map.putString(key, (String) value);
      } else {
        map.putString(key, value.toString());
      }
    }

    return map;
  }

  /**
   * Unlike convertArrayToJson, this keeps null values, storing them as JSONObject.NULL so the key
   * still exists in the output. Numbers are likewise read as doubles.
   */
  private static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
    JSONObject object = new JSONObject();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      switch (readableMap.getType(key)) {
        case Null:
          object.put(key, JSONObject.NULL);
          break;
        case Boolean:
          object.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          object.put(key, readableMap.getDouble(key));
          break;
        case String:
          object.put(key, readableMap.getString(key));
          break;
        case Map:
          object.put(key, convertMapToJson(readableMap.getMap(key)));
          break;
        case Array:
          object.put(key, convertArrayToJson(readableMap.getArray(key)));
          break;
        default:
          break;
      }
    }
    return object;
  }

  /**
   * Lazily creates the authenticator on first use. Every later call from any exported method gets
   * the same object, so whatever state TableauAuth keeps carries over between calls.
   */
  public static TableauAuth getAuthenticatorInstance() {
    if (sAuthenticator == null) {
      sAuthenticator = new TableauAuth();
    }

    return sAuthenticator;
  }

  /**
   * Interactive sign-in against the activity that is current at call time.
   */
  @ReactMethod
  public void authenticate(ReadableMap options, Promise promise) {
    String serverUri = options.getString("serverUri");
    String siteId = options.getString("siteId");
    Boolean enableUnclsFF = options.getBoolean("enableUnclsFF");

    getAuthenticatorInstance()
      .authenticate(
        serverUri,
        siteId,
        getCurrentActivity(),
        enableUnclsFF,
        (AuthResult result) -> {
          // The callback posts to the UI thread, so the conversion and the promise settlement run
          // there rather than on the thread that invoked the callback.
          UiThreadUtil.runOnUiThread(() -> {
            try {
              if (result instanceof AuthError) {
                AuthError error = (AuthError) result;
                WritableMap userInfo = new WritableNativeMap();
                // With no cause the rejection still carries an empty userInfo map rather than a
                // cause-derived one.
                if (error.getCause() != null) {
                  userInfo = convertJsonToMap(authErrorToJsonObject(error.getCause()));
                }
                // The reject code is the numeric error code as a string, so an error code of 3
                // rejects with code "3".
                promise.reject(Integer.toString(error.getErrorCode().getCode()), error.getMessage(), error.getCause(), userInfo);
              } else {
                promise.resolve(convertJsonToMap(((AuthData) result).toJson()));
              }
            } catch (Exception e) {
              // Catches a failed conversion or cast so that the promise is rejected instead of
              // left pending.
              promise.reject(e);
            }
          });

          // The callback is a Kotlin function type and must return Unit.
          return Unit.INSTANCE;
        });
  }

  @ReactMethod
  public void getOAuthToken(ReadableMap options, Promise promise) {
    String serverUri = options.getString("serverUri");
    String workgroupSessionId = options.getString("workgroupSessionId");
    // The site is read from the "site" key, not "siteId" as in authenticate and signIn.
    String siteId = options.getString("site");
    String clientId = options.getString("clientId");

    try {
      TableauAuth auth = getAuthenticatorInstance();
      auth.workgroupSignIn(
        serverUri,
        workgroupSessionId,
        siteId,
        clientId,
        (AuthToken authToken, Error signInError) -> {
          if (signInError != null) {
            // The error's localized message is used as the reject code.
            promise.reject(signInError.getLocalizedMessage(), signInError);
          } else {
            try {
              promise.resolve(convertJsonToMap(authToken.toJson()));
            } catch (Exception e) {
              promise.reject(e);
            }
          }

          return Unit.INSTANCE;
        });
    } catch (Exception e) {
      // Covers only exceptions thrown synchronously by workgroupSignIn; failures inside the
      // callback are handled in the callback itself.
      promise.reject(e);
    }
  }

  @ReactMethod
  public void proxyAuthenticate(ReadableMap options, Promise promise) {
    String serverUri = options.getString("serverUri");
    getAuthenticatorInstance()
      .proxyAuthenticate(
        serverUri,
        getCurrentActivity(),
        (AuthResult result) -> {
          UiThreadUtil.runOnUiThread(() -> {
            try {
              if (result instanceof AuthError) {
                AuthError error = (AuthError) result;
                WritableMap userInfo = new WritableNativeMap();
                if (error.getCause() != null) {
                  userInfo = convertJsonToMap(authErrorToJsonObject(error.getCause()));
                }
                promise.reject(Integer.toString(error.getErrorCode().getCode()), error.getMessage(), error.getCause(), userInfo);
              } else {
                promise.resolve(convertJsonToMap(((ProxyAuthSuccess) result).toJson()));
              }
            } catch (Exception e) {
              promise.reject(e);
            }
          });

          return Unit.INSTANCE;
        });
  }

  /**
   * Rebuilds an AuthToken from the JavaScript map and asks the authenticator to sign in with it.
   * Numeric fields in that map reach fromJson as doubles, because convertMapToJson reads every
   * Number as a double.
   */
  @ReactMethod
  public void renewOAuthToken(ReadableMap options, Promise promise) {
    String serverUri = options.getString("serverUri");
    ReadableMap tokenData = options.getMap("token");

    AuthToken token;
    try {
      JSONObject tokenDataJson = convertMapToJson(tokenData);
      token = AuthToken.Companion.fromJson(tokenDataJson);
    } catch (JSONException e) {
      promise.reject(e);
      // The early return keeps signInWithToken from being called when the token could not be
      // rebuilt.
      return;
    }

    try {
      TableauAuth auth = getAuthenticatorInstance();
      auth.signInWithToken(
        serverUri,
        token,
        (AuthToken renewedToken, Error signInError) -> {
          if (signInError != null) {
            promise.reject(signInError.getLocalizedMessage(), signInError);
          } else {
            try {
              promise.resolve(convertJsonToMap(renewedToken.toJson()));
            } catch (JSONException e) {
              promise.reject(e);
            }
          }

          return Unit.INSTANCE;
        });
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  /**
   * Exposed to JavaScript as signIn but backed by oneApiAuthenticate; results and errors are
   * handled exactly as in authenticate.
   */
  @ReactMethod
  public void signIn(ReadableMap options, Promise promise) {
    String serverUri = options.getString("serverUri");
    String siteId = options.getString("siteId");
    Boolean enableUnclsFF = options.getBoolean("enableUnclsFF");

    getAuthenticatorInstance()
      .oneApiAuthenticate(
        serverUri,
        siteId,
        getCurrentActivity(),
        enableUnclsFF,
        (AuthResult result) -> {
          UiThreadUtil.runOnUiThread(() -> {
            try {
              if (result instanceof AuthError) {
                AuthError error = (AuthError) result;
                WritableMap userInfo = new WritableNativeMap();
                if (error.getCause() != null) {
                  userInfo = convertJsonToMap(authErrorToJsonObject(error.getCause()));
                }
                promise.reject(Integer.toString(error.getErrorCode().getCode()), error.getMessage(), error.getCause(), userInfo);
              } else {
                promise.resolve(convertJsonToMap(((AuthData) result).toJson()));
              }
            } catch (Exception e) {
              promise.reject(e);
            }
          });

          return Unit.INSTANCE;
        });
  }

  @Override
  public String getName() {
    // JavaScript looks the module up under this name.
    return "RNTableauAuth";
  }
}
