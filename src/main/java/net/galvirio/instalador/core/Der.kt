/*
 * Builds DER byte arrays for the certificate requests. Every helper ends in tagged, which puts a
 * tag and definite length before already-encoded content, so structures are built bottom-up by
 * nesting calls. seq and set join child encodings in argument order without sorting. oid turns
 * dotted strings into encoded bodies.
 */
package net.galvirio.instalador.core

/** Mini codificador DER mínimo (sequences, OIDs, strings, bitstrings). */
object Der {

    fun tagged(tag: Int, content: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write(tag)
        val n = content.size
        // Short form below 128 bytes; above that, 0x81 to 0x83 says how many big-endian length
        // bytes follow. For example, 300 bytes gives 82 01 2C.
        when {
            n < 0x80 -> out.write(n)
            n < 0x100 -> { out.write(0x81); out.write(n) }
            n < 0x10000 -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xff) }
            else -> { out.write(0x83); out.write(n shr 16); out.write((n shr 8) and 0xff); out.write(n and 0xff) }
        }
        out.write(content)
        return out.toByteArray()
    }

    fun seq(vararg items: ByteArray) = tagged(0x30, items.fold(ByteArray(0)) { a, b -> a + b })
    fun set(vararg items: ByteArray) = tagged(0x31, items.fold(ByteArray(0)) { a, b -> a + b })
    fun integer(v: Int) = tagged(0x02, byteArrayOf(v.toByte()))
    fun octets(b: ByteArray) = tagged(0x04, b)
    /**
     * The leading zero is the unused-bits count, since the signature is whole bytes.
     */
    fun bitString(b: ByteArray) = tagged(0x03, byteArrayOf(0) + b)
    fun printable(s: String) = tagged(0x13, s.toByteArray(Charsets.US_ASCII))
    fun utf8(s: String) = tagged(0x0c, s.toByteArray(Charsets.UTF_8))
    fun ia5(s: String) = tagged(0x16, s.toByteArray(Charsets.US_ASCII))

    /**
     * Decides whether Csr.rdn uses a PrintableString or a UTF8String.
     */
    fun isPrintable(s: String): Boolean = s.all {
        (it.isLetterOrDigit() && it.code < 128) ||
            it in " '()+,-./:=?"
    }

    /** OID from a dotted string ("2.5.4.3"). */
    fun oid(dotted: String): ByteArray {
        val parts = dotted.split('.').map { it.toLong() }
        val body = java.io.ByteArrayOutputStream()
        // The first two arcs share one byte, so 2.5 becomes 2*40+5 = 85 (0x55).
        body.write((parts[0] * 40 + parts[1]).toInt())
        for (v in parts.drop(2)) {
            var value = v
            val groups = mutableListOf<Int>()
            // Later arcs are split into 7-bit groups, low group first, then reversed so every
            // group except the last carries the 0x80 continuation bit. For example, 113549 gives
            // 86 F7 0D.
            groups += (value and 0x7f).toInt()
            value = value shr 7
            while (value > 0) {
                groups += ((value and 0x7f) or 0x80).toInt()
                value = value shr 7
            }
            groups.reversed().forEach(body::write)
        }
        return tagged(0x06, body.toByteArray())
    }

    val NULL = byteArrayOf(0x05, 0x00)

    // ——— OIDs usados no CSR ———
    const val OID_C = "2.5.4.6"
    const val OID_ST = "2.5.4.8"
    const val OID_L = "2.5.4.7"
    const val OID_O = "2.5.4.10"
    const val OID_OU = "2.5.4.11"
    const val OID_CN = "2.5.4.3"
    const val OID_EMAIL = "1.2.840.113549.1.9.1"
    const val OID_SAN = "2.5.29.17"
    const val OID_EXT_REQUEST = "1.2.840.113549.1.9.14"
    const val OID_SHA512_RSA = "1.2.840.113549.1.1.13"
}
