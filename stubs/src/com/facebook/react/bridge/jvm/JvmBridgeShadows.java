/*
 * Stand-in for React Native's native bridge maps (libreactnativejni), which do not load on the JVM.
 * Robolectric shadows of the native members of NativeMap/NativeArray and their Readable/Writable
 * subclasses keep each map's or array's "native side" in React Native's own pure-Java JavaOnlyMap /
 * JavaOnlyArray, so Arguments.createMap()/createArray()/makeNativeMap(), `new WritableNativeMap()`
 * and `new WritableNativeArray()` work unchanged under Robolectric; ReactBridge.staticInit() loads
 * no library, and SoLoader.init(..) puts SoLoader in its test mode, so no native library loads. Registered for all tests in src/test/resources/robolectric.properties (shadows=).
 */
package com.facebook.react.bridge.jvm;

import android.content.Context;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JvmBridgeShadows {

    private JvmBridgeShadows() {
    }

    /** The native library is not loaded: the shadows below are its side of the maps. */
    @Implements(value = ReactBridge.class, isInAndroidSdk = false)
    public static class ShadowReactBridge {
        /**
         * staticInit does nothing in this stub, whereas React Native's ReactBridge.staticInit
         * loads the bridge's native libraries.
         */
        @Implementation
        protected static void staticInit() {
        }
    }

    /** The app's start (MainApplication.onCreate) sets SoLoader up; here it loads nothing. */
    @Implements(value = SoLoader.class, isInAndroidSdk = false)
    public static class ShadowSoLoader {
        /**
         * init only switches SoLoader to test mode here, instead of setting up native library
         * loading for the app as SoLoader.init does.
         */
        @Implementation
        protected static void init(Context context, boolean nativeExopackage) {
            SoLoader.setInTestMode();
        }
    }

    @Implements(value = NativeMap.class, isInAndroidSdk = false)
    public static class ShadowNativeMap {
        /** The values as the native side holds them: numbers as doubles, nested maps/arrays as objects. */
        protected final JavaOnlyMap values = new JavaOnlyMap();

        @Implementation
        @Override
        public String toString() {
            return values.toString();
        }
    }

    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap extends ShadowNativeMap {
        @Implementation
        protected String[] importKeys() {
            List<String> keys = new ArrayList<>();
            ReadableMapKeySetIterator iterator = values.keySetIterator();
            while (iterator.hasNextKey()) {
                keys.add(iterator.nextKey());
            }
            return keys.toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            String[] keys = importKeys();
            Object[] result = new Object[keys.length];
            Map<String, Object> map = values.toHashMap();
            for (int i = 0; i < keys.length; i++) {
                result[i] = map.get(keys[i]);
            }
            return result;
        }

        @Implementation
        protected Object[] importTypes() {
            String[] keys = importKeys();
            Object[] result = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                result[i] = values.getType(keys[i]);
            }
            return result;
        }
    }

    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        /**
         * initHybrid gives null in this stub, where React Native's creates the native object that
         * holds the map. The map's contents live in the values field instead.
         */
        @Implementation
        protected static HybridData initHybrid() {
            return null;
        }

        @Implementation
        protected void putBoolean(String key, boolean value) {
            values.putBoolean(key, value);
        }

        @Implementation
        protected void putDouble(String key, double value) {
            values.putDouble(key, value);
        }

        @Implementation
        protected void putInt(String key, int value) {
            values.putDouble(key, value);
        }

        @Implementation
        protected void putNull(String key) {
            values.putNull(key);
        }

        @Implementation
        protected void putString(String key, String value) {
            values.putString(key, value);
        }

        @Implementation
        protected void putNativeMap(String key, WritableNativeMap value) {
            values.putMap(key, value);
        }

        @Implementation
        protected void putNativeArray(String key, WritableNativeArray value) {
            values.putArray(key, value);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            Iterator<Map.Entry<String, Object>> entries = source.getEntryIterator();
            while (entries.hasNext()) {
                Map.Entry<String, Object> entry = entries.next();
                putValue(entry.getKey(), entry.getValue());
            }
        }

        private void putValue(String key, Object value) {
            if (value instanceof ReadableNativeMap) {
                values.putMap(key, (ReadableNativeMap) value);
            } else if (value instanceof ReadableNativeArray) {
                values.putArray(key, (ReadableNativeArray) value);
            } else if (value instanceof Boolean) {
                values.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                values.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                values.putString(key, (String) value);
            } else {
                values.putNull(key);
            }
        }
    }

    @Implements(value = NativeArray.class, isInAndroidSdk = false)
    public static class ShadowNativeArray {
        /** The elements as the native side holds them: numbers as doubles, nested maps/arrays as objects. */
        protected final JavaOnlyArray values = new JavaOnlyArray();

        @Implementation
        @Override
        public String toString() {
            return values.toString();
        }
    }

    @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeArray extends ShadowNativeArray {
        @Implementation
        protected Object[] importArray() {
            return values.toArrayList().toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            Object[] result = new Object[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = values.getType(i);
            }
            return result;
        }
    }

    @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        /**
         * Likewise null here, where React Native's creates the array's native object. The elements
         * live in the values field instead.
         */
        @Implementation
        protected static HybridData initHybrid() {
            return null;
        }

        @Implementation
        protected void pushNull() {
            values.pushNull();
        }

        @Implementation
        protected void pushBoolean(boolean value) {
            values.pushBoolean(value);
        }

        @Implementation
        protected void pushDouble(double value) {
            values.pushDouble(value);
        }

        @Implementation
        protected void pushInt(int value) {
            values.pushDouble(value);
        }

        @Implementation
        protected void pushString(String value) {
            values.pushString(value);
        }

        @Implementation
        protected void pushNativeArray(WritableNativeArray array) {
            values.pushArray(array);
        }

        @Implementation
        protected void pushNativeMap(WritableNativeMap map) {
            values.pushMap(map);
        }
    }
}
