/*
 * Tests the constants the native-config module exposes to JS: build type and flavor, a user agent
 * built on the WebView default, unique ids, storage directories and the installer package. setUp
 * fixes the default user agent and initializes UniqueIdentifiers before each test, since the
 * constants read both. appNamed gives a context under another package name with its own installed
 * version. Cases can then vary the MAM tag, which is taken from the package name, and the version
 * that goes into the agent.
 */
package com.vallalor.mobile.nativeconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;

import com.facebook.react.bridge.jvm.JvmCatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RNNativeConfigModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric returns this as the WebView default user agent that the module builds on.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15)");
        // The ids exist before the constants are read, so the module and the assertions see the
        // same values.
        UniqueIdentifiers.initialize(app);
    }

    private Map<String, Object> constantsFor(Context base) {
        return new RNNativeConfigModule(JvmCatalystInstance.createReactContext(base)).getConstants();
    }

    /** A context of an app installed under another package name. */
    private Context appNamed(final String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "3.0";
        info.versionCode = 7;
        // Installing the package info lets the package manager return version 3.0 and code 7 for
        // this name.
        shadowOf(app.getPackageManager()).installPackage(info);
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    @Test
    public void constantsCarryBuildUserAgentIdsDirectoriesAndInstaller() {
        // The installer recorded here comes back as androidAppInstalledBy.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");

        Map<String, Object> constants = constantsFor(app);

        assertEquals("release", constants.get("buildTargetType"));
        assertEquals("appStore", constants.get("buildTargetFlavor"));
        assertEquals("Mozilla/5.0 (Linux; Android 15) TableauMobile/1.0.1", constants.get("tableauMobileUserAgent"));
        // The app's own package name carries none of the MAM markers, so the identifier is empty.
        assertEquals("", constants.get("tableauMamIdentifier"));
        assertEquals(UniqueIdentifiers.getUniqueDeviceId(), constants.get("tableauUniqueDeviceId"));
        assertEquals(UniqueIdentifiers.getUniqueOAuthClientId(), constants.get("tableauUniqueOAuthClientId"));
        // Directory paths are given with a trailing slash.
        assertEquals(app.getCacheDir().getAbsolutePath() + "/", constants.get("tempDirectory"));
        assertArrayEquals(new String[] {
                app.getDir("sheetImageStorage", Context.MODE_PRIVATE).getAbsolutePath() + "/",
                app.getFilesDir().getAbsolutePath() + "/cache/"
        }, (String[]) constants.get("ackbarOfflineContentDirectories"));
        assertEquals("com.android.vending", constants.get("androidAppInstalledBy"));
    }

    @Test
    public void mamTagIsTheFirstOfIntuneBlackberryAirwatchInThePackageName() {
        // Names hold more than one marker; the tag follows a fixed priority among the three, not
        // the order in which they appear in the name.
        String[][] cases = {
                {"com.example.Intune.airwatch", "TableauIntune"},
                {"com.example.airwatch.blackberry", "TableauBlackberry"},
                {"com.example.airwatch", "TableauAirwatch"},
        };
        for (String[] c : cases) {
            Map<String, Object> constants = constantsFor(appNamed(c[0]));
            assertEquals(c[1], constants.get("tableauMamIdentifier"));
            // Version name 3.0 and code 7 join as 3.0.7 in the marker, and the MAM tag follows
            // after a space.
            assertEquals("Mozilla/5.0 (Linux; Android 15) TableauMobile/3.0.7 " + c[1],
                    constants.get("tableauMobileUserAgent"));
        }
    }

    @Test
    public void defaultAgentThatAlreadyCarriesTheMarkerIsKept() {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 TableauMobile/1.0");

        Map<String, Object> constants = constantsFor(appNamed("com.example.intune"));

        // The default already holds the marker, so it comes back unchanged, with nothing appended,
        // and the identifier stays empty.
        assertEquals("Mozilla/5.0 TableauMobile/1.0", constants.get("tableauMobileUserAgent"));
        assertEquals("", constants.get("tableauMamIdentifier"));
    }
}
