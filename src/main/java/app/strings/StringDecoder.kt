/*
 * Maps any Long to a String; the result never depends on the input.
 */
package app.strings

/**
 * Stand-in: the app keeps some of its strings encoded, and this project decodes none of them.
 * decodeString returns no decoded text: an empty string for every value.
 */
object StringDecoder {

    @JvmStatic
    fun decodeString(value: Long): String = ""
}
