/*
 * Internal failure categories, with NotAFailure standing for success.
 */
package security.model

internal enum class FailureType {
    NotAFailure,
    DbAccess,
    ResultParsing,
    ApiFailure,
    CriticalPolicy
}
