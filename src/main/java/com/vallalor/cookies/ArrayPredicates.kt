/*
 * Adds anyMatch to arrays, true when any element satisfies predicate.
 */
package com.vallalor.cookies

public fun <T> Array<T>.anyMatch(predicate: (T) -> Boolean): Boolean = firstOrNull(predicate) != null
