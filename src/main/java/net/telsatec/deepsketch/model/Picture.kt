/*
 * Holds one picture's path, the only field used for equality and hashing.
 */
package net.telsatec.deepsketch.model

data class Picture(
        val path: String
)
