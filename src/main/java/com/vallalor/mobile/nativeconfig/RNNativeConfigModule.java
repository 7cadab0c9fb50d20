/*
 * Gathers device and app facts once, when the module is built, and hands them to JavaScript as the
 * module's constants. The constructor fills the fields, and getConstants copies them into a new
 * map along with the two identifiers from UniqueIdentifiers. Those getters throw until
 * UniqueIdentifiers.initialize has run, so initialize must be called before React asks this module
 * for its constants.
 */
package com.vallalor.mobile.nativeconfig;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RNNativeConfigModule extends BaseJavaModule {

    /**
     * Can be null when the package manager reports no known installer.
     */
    private final String androidAppInstalledBy;
    private final String tempDirectory;
    private final String[] ackbarOfflineContentDirectories;
    private String tableauMobileUserAgent;
    /**
     * Starts as "" so getConstants exports an empty string, not null, when no package-name match
     * sets it or the first user-agent branch skips the lookup.
     */
    private String tableauMamIdentifier = "";

    private static final String TableauMobileUserAgentIdentifier = "TableauMobile";
    private static final String MAMIntuneAgentIdentifier = "TableauIntune";
    private static final String MAMWS1AgentIdentifier = "TableauAirwatch";
    private static final String MAMBlackberryAgentIdentifier = "TableauBlackberry";

    public RNNativeConfigModule(ReactApplicationContext reactContext){
        // The trailing "/" lets JavaScript append a file name directly.
        this.tempDirectory = reactContext.getCacheDir().getAbsolutePath() + "/";
        this.ackbarOfflineContentDirectories = buildAckbarOfflineContentDirectoryList(reactContext);
        
        PackageManager packageManager = reactContext.getApplicationContext().getPackageManager();
        this.androidAppInstalledBy = packageManager.getInstallerPackageName(reactContext.getApplicationContext().getPackageName());

        String defUserAgent = WebSettings.getDefaultUserAgent(reactContext);
        // A default user agent that already carries the marker is used unchanged, so the marker is
        // never added twice.
        if (defUserAgent.contains(TableauMobileUserAgentIdentifier))
        {
            this.tableauMobileUserAgent = defUserAgent;
        }
        else
        {
            try
            {
                PackageInfo packageInfo = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
                // Lowercasing makes the substring checks below match whatever case the package
                // name uses.
                String packageName = packageInfo.packageName.toLowerCase();
                if (packageName.contains("intune"))
                    tableauMamIdentifier = MAMIntuneAgentIdentifier;
                else if (packageName.contains("blackberry"))
                    tableauMamIdentifier = MAMBlackberryAgentIdentifier;
                else if (packageName.contains("airwatch"))
                    tableauMamIdentifier = MAMWS1AgentIdentifier;
                // Example: default "UA", versionName "1.2", versionCode 34 and no package-name
                // match give "UA <marker>/1.2.34 ", with a trailing space because the identifier
                // is empty.
                this.tableauMobileUserAgent = defUserAgent + " " + TableauMobileUserAgentIdentifier + "/" + packageInfo.versionName + "." + packageInfo.versionCode + " " + tableauMamIdentifier;
                // Trimming removes that trailing space, so the example becomes "UA
                // <marker>/1.2.34".
                this.tableauMobileUserAgent = this.tableauMobileUserAgent.trim();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Without package info, the marker is appended with no version.
                this.tableauMobileUserAgent = defUserAgent + " " + TableauMobileUserAgentIdentifier;
            }
        }
    }

    /**
     * Returns two absolute directory paths, each ending in "/": the app-private
     * "sheetImageStorage" directory, which getDir creates if it is missing, and the "cache" folder
     * under the files directory.
     */
    private String[] buildAckbarOfflineContentDirectoryList (Context reactContext) {
        String[] result = new String[2];

        File imageDirectory = reactContext.getDir("sheetImageStorage", Context.MODE_PRIVATE);
        result[0] = imageDirectory.getAbsolutePath() + "/";

        /* Note: This truly is "files/cache" and "files/tabdocCache" is not being requested here. */
        File fileDirectory = reactContext.getFilesDir();
        result[1] = new File(fileDirectory, "cache").getAbsolutePath() + "/";
        return result;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // These two entries are fixed strings, so JavaScript sees the same build type and flavor
        // on every device.
        constants.put("buildTargetType", "release");
        constants.put("buildTargetFlavor", "appStore");
        constants.put("tableauMobileUserAgent", tableauMobileUserAgent);
        constants.put("tableauMamIdentifier", tableauMamIdentifier);
        constants.put("tableauUniqueDeviceId", UniqueIdentifiers.getUniqueDeviceId());
        constants.put("tableauUniqueOAuthClientId", UniqueIdentifiers.getUniqueOAuthClientId());
        constants.put("tempDirectory", tempDirectory);
        constants.put("ackbarOfflineContentDirectories", ackbarOfflineContentDirectories);
        constants.put("androidAppInstalledBy", androidAppInstalledBy);

        return constants;
    }

    @Override
    public String getName() {
        return "RNNativeConfig";
    }
}
