/*
 * Holds the web_auth_menu menu number as an int constant.
 */
package com.vallalor.auth;

public final class MenuIds {
    public static final int web_auth_menu = 2131558401;
}
