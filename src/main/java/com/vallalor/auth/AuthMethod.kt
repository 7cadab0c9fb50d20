package com.vallalor.auth

/**
 * The method of authentication.
 */
public enum class AuthMethod {
    TableauServerAuthentication,
    ProxyServerAuthentication,
    OneApiAuthentication
}
