/*
 * Collapses an indented multi-line string into one line, newlines becoming spaces.
 */
package com.vallalor.cookies

public fun String.toSingleLine(): String = trimIndent().replace("\n", " ")
