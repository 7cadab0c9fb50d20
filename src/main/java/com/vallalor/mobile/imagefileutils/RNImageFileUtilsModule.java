/*
 * A React Native module, registered as "RNImageFileUtils", that reports an image file's pixel
 * width and height to JavaScript by reading only the file header.
 */
package com.vallalor.mobile.imagefileutils;

import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * Exposes local image file utility methods
 */

public class RNImageFileUtilsModule extends BaseJavaModule {

    /**
     * The context is not kept, because no method here needs it.
     */
    public RNImageFileUtilsModule(ReactApplicationContext reactContext) {
    }

    @Override
    public String getName() {
        return "RNImageFileUtils";
    }

    @ReactMethod
    public void getImageDimensions(String filePath, Promise promise) {
        if (filePath == null) {
            promise.reject(new Error("File path cannot be null"));
            return;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes bounds only, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // If the file cannot be decoded, Android leaves these at -1, so the promise resolves
            // with -1 values instead of rejecting.
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            WritableMap data = Arguments.createMap();
            // The ints are stored as doubles because JavaScript numbers are doubles.
            data.putDouble("width", imageWidth);
            data.putDouble("height", imageHeight);

            promise.resolve(data);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

}
