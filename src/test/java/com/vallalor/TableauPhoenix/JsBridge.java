/*
 * Calls one native module method the way the JS side would and returns, as text, what JS would get
 * back. call builds a React context for the running app and collects modules from the
 * ReactNativeHost's packages. It registers them on a JvmCatalystInstance and picks the module by
 * name. It then either reads the module's constants, or finds the @ReactMethod, fills its
 * parameters from the JSON arguments and recording promises or callbacks, invokes it and pumps the
 * main looper until an outcome arrives. fromJson, toMap, toList and toJson convert between
 * org.json values and the bridge's map and array types.
 */
package com.vallalor.TableauPhoenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the JS side of the bridge: starts the app under Robolectric from its manifest, finds a native
 * module through MainApplication's ReactNativeHost packages and calls one of its methods as JS would.
 * Run it with -Dtest=JsBridge -Dbridge.module=NAME -Dbridge.method=METHOD -Dbridge.args='[JSON]'
 * (the method "getConstants" prints the module's constants).
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridge {

    @Test
    public void run() throws Exception {
        // Unset properties reach call as null; the args default to an empty JSON array, which
        // suits methods whose only parameters are promises or callbacks.
        System.out.println(call(System.getProperty("bridge.module"), System.getProperty("bridge.method"),
                System.getProperty("bridge.args", "[]")));
    }

    /** What the call gives JS: the promise's or callback's outcome and the events the module emitted. */
    public static String call(String moduleName, String methodName, String jsonArgs) throws Exception {
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = JvmCatalystInstance.createReactContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = new ArrayList<>();
        // A TurboReactPackage yields only the requested module, through getModule, while a classic
        // package creates all of its modules, so the list can hold many more than the one asked
        // for.
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage instanceof TurboReactPackage) {
                if (((TurboReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().containsKey(moduleName)) {
                    modules.add(((TurboReactPackage) reactPackage).getModule(moduleName, context));
                }
            } else {
                modules.addAll(reactPackage.createNativeModules(context));
            }
        }
        // The modules are registered before the call, so the instance holds them while the method
        // runs and its recorded JS calls can be read afterwards.
        JvmCatalystInstance bridge = JvmCatalystInstance.of(context);
        bridge.addNativeModules(modules);
        NativeModule module = null;
        // With several modules of the same name, the last one in package order wins.
        for (NativeModule candidate : modules) {
            if (candidate.getName().equals(moduleName)) module = candidate;
        }
        if (module == null) return "no module " + moduleName;
        // getConstants is looked up as a plain public method with no @ReactMethod check, and
        // JSONObject.wrap turns the returned map into JSON text.
        if ("getConstants".equals(methodName)) {
            Method constants = module.getClass().getMethod("getConstants");
            return "constants: " + JSONObject.wrap(constants.invoke(module));
        }

        Method method = null;
        // Only public methods are seen; if several annotated methods share the name, the last one
        // getMethods returns is used, and that order isn't fixed.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(ReactMethod.class)) method = candidate;
        }
        if (method == null) return "no method " + moduleName + "." + methodName;
        JSONArray json = new JSONArray(jsonArgs);
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        List<String> outcome = new ArrayList<>();
        // i walks the Java parameters and j the JSON values, and promise and callback parameters
        // take no JSON value. For parameters (String, Promise) and ["localhost"], i=0 takes
        // json[0] and j becomes 1, then i=1 gets the recording promise. A missing JSON value reads
        // as null, and extra values are ignored.
        for (int i = 0, j = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                // Every resolve, reject or callback invocation adds one line, so a method that
                // calls back twice gives two lines.
                args[i] = new PromiseImpl(a -> outcome.add("resolve: " + toJson(a)), a -> outcome.add("reject: " + toJson(a)));
            } else if (types[i] == Callback.class) {
                args[i] = (Callback) a -> outcome.add("callback: " + toJson(a));
            } else {
                args[i] = fromJson(json.isNull(j) ? null : json.get(j), types[i]);
                j++;
            }
        }
        method.invoke(module, args);
        // Waits up to 30 seconds for the first outcome line. idle runs work posted to the main
        // looper, and the sleep gives background threads time. On timeout the result holds only
        // event lines, or is empty.
        for (long end = System.currentTimeMillis() + 30_000; outcome.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs work posted after the outcome, so the events that work sends are in
        // the list read next.
        shadowOf(Looper.getMainLooper()).idle();
        for (JvmCatalystInstance.JsCall event : bridge.getJsCalls()) {
            outcome.add("event: " + event);
        }
        return String.join("\n", outcome);
    }

    /**
     * JSON objects and arrays become native maps and arrays. Numbers are narrowed to the
     * parameter's type, so 3 for a double gives 3.0 and 2.7 for an int gives 2. Everything else,
     * strings and booleans included, is passed as parsed.
     */
    private static Object fromJson(Object value, Class<?> type) throws Exception {
        if (value instanceof JSONObject) return Arguments.makeNativeMap(toMap((JSONObject) value));
        if (value instanceof JSONArray) return Arguments.makeNativeArray(toList((JSONArray) value));
        if (value instanceof Number && (type == double.class || type == Double.class)) return ((Number) value).doubleValue();
        if (value instanceof Number && (type == int.class || type == Integer.class)) return ((Number) value).intValue();
        return value;
    }

    /**
     * JSONObject.NULL becomes Java null at every depth, here for maps and in toList for lists, so
     * the bridge's builders see plain Java values; key order isn't kept.
     */
    private static java.util.Map<String, Object> toMap(JSONObject object) throws Exception {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value)
                    : value instanceof JSONArray ? toList((JSONArray) value) : value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            list.add(value instanceof JSONObject ? toMap((JSONObject) value)
                    : value instanceof JSONArray ? toList((JSONArray) value) : value == JSONObject.NULL ? null : value);
        }
        return list;
    }

    /**
     * Each invocation's arguments become one JSON array, with native maps and arrays turned into
     * Java collections first, so a promise resolved with one array prints as [[...]].
     */
    private static String toJson(Object[] args) {
        JSONArray out = new JSONArray();
        for (Object arg : args) {
            out.put(arg instanceof ReadableMap ? JSONObject.wrap(((ReadableMap) arg).toHashMap())
                    : arg instanceof ReadableArray ? JSONObject.wrap(((ReadableArray) arg).toArrayList()) : JSONObject.wrap(arg));
        }
        return out.toString();
    }
}
