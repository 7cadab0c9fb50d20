/*
 * Sealed parent of AuthData and AuthError, so callers can branch on which result came back.
 */
package com.vallalor.auth

sealed class AuthResult
