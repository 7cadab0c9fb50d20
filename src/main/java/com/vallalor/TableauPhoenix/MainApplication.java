/*
 * Sets up the process for the React Native app: a ReactNativeHost serving autolinked packages plus
 * five added here, and an onCreate that loads native libraries, prepares device identifiers and
 * the security SDK, then analytics, the auth hooks and Intercom. Analytics and Intercom are each
 * skipped when the managed restriction DisableAppUsageUploads is true.
 */
package com.vallalor.TableauPhoenix;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.vallalor.auth.TableauAuth;
import com.vallalor.mobile.analytics.AnalyticsManager;
import com.vallalor.mobile.analytics.AnalyticsManager.TrackingMode;
import com.vallalor.mobile.backgroundtransfer.RNBackgroundTransferPackage;
import com.vallalor.mobile.imagefileutils.RNImageFileUtilsPackage;
import com.vallalor.mobile.logemitter.AuthLogger;
import com.vallalor.mobile.mdmappconfig.RNMdmAppConfigPackage;
import com.vallalor.mobile.nativeconfig.UniqueIdentifiers;
import com.vallalor.mobile.securitysdk.RNSecuritySDKEncryption;
import com.vallalor.mobile.webview.RNWebViewPackage;

import io.intercom.android.sdk.Intercom;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Created together with the application, before onCreate runs. getReactNativeHost() always returns this same
     * instance.
     */
    private final ReactNativeHost mReactNativeHost =
        new ReactNativeHost(this) {

            @Override
            protected List<ReactPackage> getPackages()
            {
                // PackageList supplies the autolinked packages and the five below are appended
                // after them; TableauReactPackage contributes the app's own native modules.
                List<ReactPackage> packages = new PackageList(this).getPackages();

                packages.add(new RNBackgroundTransferPackage());
                packages.add(new RNWebViewPackage());
                packages.add(new RNMdmAppConfigPackage());
                packages.add(new TableauReactPackage());
                packages.add(new RNImageFileUtilsPackage());

                return packages;
            }

            @Override
            protected String getJSMainModuleName() {
                return "index.android";
            }

            @Override
            public boolean getUseDeveloperSupport() {
                // With developer support off, React Native loads the bundled JavaScript rather
                // than fetching it from a development server.
                return false;
            }

        };

    private void initAnalytics() {
        if (isUploadsDisabled())
            return;

        // Analytics is initialized in anonymous mode only; no other mode is chosen here.
        TrackingMode trackingMode = TrackingMode.Anonymous;

        // The version is cut at its first hyphen and the lowercased channel and build type follow
        // with no separator between them: "21.719.5293" has no hyphen, so the result is
        // "21.719.5293-appstorerelease".
        String releaseName = ("21.719.5293".split("\\-"))[0] + "-" + "appStore".toLowerCase() + "release".toLowerCase();
        AnalyticsManager.getInstance().initialize(this, trackingMode, releaseName, UniqueIdentifiers.getUniqueDeviceId());
    }

    // Initialize Intercom unless app usage uploads are disabled.
    private void initIntercom() {
        if (isUploadsDisabled())
            return;

        Intercom.initialize(this,
                "YOUR_INTERCOM_API_KEY",
                "YOUR_INTERCOM_APP_ID");
    }

    /**
     * Read fresh on every call. With no restrictions bundle, or no such key in it, uploads stay
     * enabled.
     */
    private boolean isUploadsDisabled() {
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) getApplicationContext()
                        .getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        return restrictions != null && restrictions.getBoolean("DisableAppUsageUploads");
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first so React Native's native libraries can be loaded by the steps after it; false
        // is SoLoader's native-exopackage flag.
        SoLoader.init(this, false);

        // Comes before initAnalytics, which reads UniqueIdentifiers.getUniqueDeviceId().
        UniqueIdentifiers.initialize(this);
        RNSecuritySDKEncryption.initSecuritySDK(this);

        initAnalytics();
        // Runs even when initAnalytics returned early, so TableauAuth receives the
        // AnalyticsManager instance whether or not initialize was called on it.
        TableauAuth.setAnalytics(AnalyticsManager.getInstance());
        TableauAuth.setLogger(AuthLogger.getInstance());

        initIntercom();
    }
}
