/*
 * Sealed root that lets callers handle ServerInfo and ServerInfoError exhaustively with when.
 */
package com.vallalor.auth.info

sealed class ServerInfoResult
