/*
 * Tests the module that reads an image file's width and height for JS. Native graphics mode makes
 * Robolectric encode and decode real PNG data, so the sizes come from the file's own header. A
 * file that isn't an image still resolves, with -1 for both sides, while a null path rejects with
 * a message. The module is built through its package, which also fixes the name it registers
 * under.
 */
package com.vallalor.mobile.imagefileutils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding
public class RNImageFileUtilsModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> resolved = new ArrayList<>();
    private final List<Object> rejected = new ArrayList<>();

    private PromiseImpl promise() {
        return new PromiseImpl(args -> resolved.add(args[0]), args -> rejected.add(args[0]));
    }

    /**
     * Besides building the module, this checks the name the package registers it under.
     */
    private RNImageFileUtilsModule module() {
        List<NativeModule> modules = new RNImageFileUtilsPackage()
                .createNativeModules(JvmCatalystInstance.createReactContext(app));
        assertEquals("RNImageFileUtils", modules.get(0).getName());
        return (RNImageFileUtilsModule) modules.get(0);
    }

    @Test
    public void givesWidthAndHeightOfAnImageFile() throws Exception {
        File png = new File(app.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 30 by 20 bitmap; the quality of 100 has no effect on PNG, which is lossless.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        module().getImageDimensions(png.getAbsolutePath(), promise());

        ReadableMap size = (ReadableMap) resolved.get(0);
        assertEquals(30, size.getInt("width"));
        assertEquals(20, size.getInt("height"));
    }

    @Test
    public void fileThatIsNoImageGivesMinusOneAndNullPathRejects() throws Exception {
        File text = new File(app.getCacheDir(), "notes.txt");
        // Plain text bytes, which decode to no image.
        Files.write(text.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        RNImageFileUtilsModule module = module();

        module.getImageDimensions(text.getAbsolutePath(), promise());
        // Both calls go to the same module, so resolved and rejected each collect entries in call
        // order.
        module.getImageDimensions(null, promise());

        ReadableMap size = (ReadableMap) resolved.get(0);
        // A non-image is reported through -1 for both sides instead of a rejection.
        assertEquals(-1, size.getInt("width"));
        assertEquals(-1, size.getInt("height"));
        // Exactly one resolve, so the null path did not also resolve.
        assertEquals(1, resolved.size());
        assertEquals("File path cannot be null", ((ReadableMap) rejected.get(0)).getString("message"));
    }
}
