/*
 * Give hex-encoded message digests of a string, with the salt prepended before hashing.
 */
package com.brarilia.connect

import java.security.MessageDigest

fun sha1(text: String, salt: String = ""): String {
    return hash(text, salt, "SHA-1")
}

fun sha256(text: String, salt: String = ""): String {
    return hash(text, salt, "SHA-256")
}

/**
 * Any failure, such as an unknown algorithm name, returns an empty string instead of throwing.
 */
fun hash(text: String, salt: String = "", algorithm: String = "SHA-256"): String {
    return try {
        val digest = MessageDigest.getInstance(algorithm)
        digest.update("$salt$text".toByteArray())
        bytes2Hex(digest.digest())
    } catch (ex: Exception) {
        ""
    }
}

private val HEX_ARRAY = "0123456789abcdef".toCharArray()
private fun bytes2Hex(bytes: ByteArray?): String {
    if (bytes == null) {
        return String()
    }
    val hexChars = CharArray(bytes.size * 2)
    var i = 0
    var j = 0
    while (i < bytes.size) {
        val v = bytes[i]
        // Each byte becomes two lowercase hex digits, high nibble first. Masking drops sign
        // extension, so byte -1 yields "ff".
        hexChars[j++] = HEX_ARRAY[(v.toInt() and 0xF0) ushr 4]
        hexChars[j++] = HEX_ARRAY[v.toInt() and 0x0F]
        i += 1
    }
    return String(hexChars)
}
