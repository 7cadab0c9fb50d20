// Stand-in for the sign-in library's BuildConfig, which the Android build generates and this Maven
// build does not. Only the member the code reads.
package com.vallalor.auth;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";

    private BuildConfig() {}
}
