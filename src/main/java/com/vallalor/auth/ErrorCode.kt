/*
 * Gives each error kind a fixed negative integer code. Codes -1 to -15 run in sequence, while
 * ONLINE_SITE_DIFFERENT_POD, POST_REDIRECT and GENERAL_ERROR sit apart at -9997 to -9999.
 */
package com.vallalor.auth

/**
 * Error codes
 */
enum class ErrorCode(val code: Int) {
    NOT_IMPLEMENTED(-1),
    UNEXPECTED_SERVER_RESPONSE(-2),
    INVALID_SERVER_RESPONSE(-3),
    INVALID_URL(-4),

    REDIRECT_ERROR(-5),
    USER_CANCELED(-6),
    REVERSE_PROXY_RESPONSE_ERROR(-7),
    SIGN_IN_FAILED(-8),
    PROXY_SIGN_IN_FAILED(-9),
    INVALID_APP_STATE(-10),
    UNAUTHORIZED(-11),
    CERTIFICATE_ERROR(-12),
    APPLICATION_CANCELED(-13),
    WEBVIEW_LOAD_ERROR(-14),
    SIGN_OUT_FAILED(-15),

    ONLINE_SITE_DIFFERENT_POD(-9997),

    POST_REDIRECT(-9998),

    GENERAL_ERROR(-9999),
}
