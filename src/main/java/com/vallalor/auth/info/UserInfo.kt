package com.vallalor.auth.info

/**
 * The user the server info names when the request carried a signed-in session; each part is null
 * when the server does not send it.
 */
data class UserInfo(
    val luid: String?,
    val domain: String?,
    val name: String?
)
