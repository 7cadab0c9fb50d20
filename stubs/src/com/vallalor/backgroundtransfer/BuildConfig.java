// Stand-in for the background-transfer library's BuildConfig, which the Android build generates and
// this Maven build does not. Only the member the code reads; the flavor is the app's own, "appStore"
// (the flavor the app's native config module reports).
package com.vallalor.backgroundtransfer;

public final class BuildConfig {
    public static final String FLAVOR = "appStore";

    private BuildConfig() {}
}
