/*
 * Hashes a string with a fixed MessageDigest algorithm name and returns the digest as uppercase
 * hexadecimal. The four public functions differ only in that name.
 */
package net.telsatec.deepsketch.util

import java.security.MessageDigest

object HashUtils {
    fun sha512(input: String) = hashString("SHA-512", input)

    fun sha256(input: String) = hashString("SHA-256", input)

    fun sha1(input: String) = hashString("SHA-1", input)

    fun md5(input: String) = hashString("MD5", input)

    /**
     * Hashes the UTF-8 bytes of [input] with the given algorithm and
     * returns the digest as uppercase hex.
     */
    private fun hashString(type: String, input: String): String {
        return MessageDigest.getInstance(type)
                .digest(input.toByteArray())
                .run {
                    val hexChars = "0123456789ABCDEF"
                    // Two characters per digest byte, so SHA-256's 32 bytes give 64 characters.
                    val result = StringBuilder(2 * size)

                    forEach {
                        (it.toInt() shr 4 and 0x0f).apply {
                            result.append(hexChars[this])
                        }
                        (it.toInt() and 0x0f).apply {
                            result.append(hexChars[this])
                        }
                    }
                    result.toString()
                }
    }
}
