/*
 * Throwable carrying a domain and an ErrorCode alongside the message and cause. The secondary
 * constructors fill in a fixed default domain, and when no code is given they use GENERAL_ERROR.
 */
package com.vallalor.auth

/**
 * Exception class used by Authentication, etc.
 */
open class TableauException(
    val domain: String,
    val code: ErrorCode,
    message: String?,
    cause: Throwable? = null
) : Error(message, cause) {
    constructor(code: ErrorCode, message: String? = null, cause: Throwable? = null) :
            this("Tableau", code, message, cause)

    constructor(message: String? = null, cause: Throwable? = null) :
            this("Tableau", ErrorCode.GENERAL_ERROR, message, cause)

    companion object {
        // Builds a copy with a new message that keeps the domain, code and cause of the given
        // error.
        fun withMessage(message: String, error: TableauException): TableauException = TableauException(
            error.domain,
            error.code,
            message,
            error.cause
        )
    }

    override fun toString() = "$code '$message' cause: $cause"
}
