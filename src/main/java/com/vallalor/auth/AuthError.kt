/*
 * Describes a failed sign-in as a domain, error code, message and optional cause. It can be built
 * from a TableauException, and it prints the cause differently depending on its type.
 */
package com.vallalor.auth

data class AuthError(
    private val domain: String = "Tableau",
    val errorCode: ErrorCode,
    val message: String,
    val cause: Throwable? = null
) : AuthResult() {
    companion object {
        fun fromException(tableauError: TableauException): AuthError {
            return AuthError(
                domain = tableauError.domain,
                errorCode = tableauError.code,
                message = tableauError.message ?: "An error has occurred",
                cause = tableauError.cause
            )
        }
    }

    override fun toString(): String {
        // A TableauException cause adds its own string form, any other Throwable adds only its
        // message, and no cause adds a placeholder.
        return message + when (val cause = cause) {
            is TableauException -> ": $cause"
            is Throwable -> ": ${cause.message}"
            else -> ": <cause unspecified>"
        }
    }
}
