package com.vallalor.auth.info

/**
 * Thrown by AuthInfoKeys when the server-info XML cannot be turned into an AuthInfo.
 */
class AuthInfoException(message: String, cause: Throwable? = null) : Exception(message, cause)
