/*
 * Five levels whose declaration order sets their ordinals, ERROR 0 through TRACE 4, which enum
 * comparison uses.
 */
package com.vallalor.auth.logging

/**
 * Levels in order of detail: Logger writes a message when its level compares at or below
 * Logger.minLevel, so ERROR is always the first to be written and TRACE the last.
 */
enum class LogLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE
}
