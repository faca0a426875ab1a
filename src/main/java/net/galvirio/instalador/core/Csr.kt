package net.galvirio.instalador.core

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/**
 * Creates and signs a CSR (SHA512 + 2048-bit RSA).
 *
 * We assemble the structure ourselves with [Der] and sign through the standard API
 * (`Signature`) with the `SHA512withRSA` algorithm, so any provider's RSA private key
 * can be used.
 */
object Csr {

    /**
     * The key size is fixed at 2048 bits, the RSA size the class comment states.
     */
    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    /** Author CSR: subject with CN = name and an empty attribute set ([0] with no content). */
    fun author(keys: KeyPair, name: String): ByteArray =
        build(
            keys,
            subject = Der.seq(
                rdn(Der.OID_C, ""), rdn(Der.OID_ST, ""), rdn(Der.OID_L, ""), rdn(Der.OID_O, ""),
                rdn(Der.OID_OU, ""), rdn(Der.OID_CN, name),
            ),
            attributes = Der.tagged(0xA0, ByteArray(0)),
        )

    /** Distributor CSR: CN TizenSDK + SAN with packageid and URN:tizen:deviceid=DUID, one per DUID. */
    fun distributor(keys: KeyPair, email: String, duids: List<String>): ByteArray {
        // SAN with the packageid and one URN:tizen:deviceid=<DUID> for each DUID (ordered, without dedup).
        val sanItems = buildList {
            // The packageid entry always comes first and has an empty value. Tag 0x86 is the
            // context [6] URI form of a GeneralName.
            add(Der.tagged(0x86, "URN:tizen:packageid=".toByteArray(Charsets.US_ASCII)))
            // With an empty DUID list, the SAN holds only the packageid entry.
            duids.forEach { add(Der.tagged(0x86, "URN:tizen:deviceid=$it".toByteArray(Charsets.US_ASCII))) }
        }
        // extensionRequest attribute: SET { Extensions { Extension { SAN, OCTET STRING } } }
        val attributes = Der.seq(
            Der.oid(Der.OID_EXT_REQUEST),
            Der.set(
                Der.seq(
                    Der.seq(
                        Der.oid(Der.OID_SAN),
                        Der.octets(Der.seq(*sanItems.toTypedArray())),
                    ),
                ),
            ),
        )
        return build(
            keys,
            subject = Der.seq(
                rdn(Der.OID_CN, "TizenSDK"),
                rdn(Der.OID_OU, ""),
                rdn(Der.OID_O, ""),
                rdn(Der.OID_L, ""),
                rdn(Der.OID_ST, ""),
                rdn(Der.OID_C, ""),
                Der.set(Der.seq(Der.oid(Der.OID_EMAIL), Der.ia5(email))), // emailAddress inside the subject
            ),
            attributes = Der.tagged(0xA0, attributes),
        )
    }

    /** Wraps in a PEM block with the appropriate header. */
    fun pem(der: ByteArray, label: String = "CERTIFICATE REQUEST"): String {
        // Base64 is wrapped at 64 characters per line. A 300-byte DER gives 400 characters: six
        // full lines and one of 16.
        val b64 = Base64.getEncoder().encodeToString(der).chunked(64).joinToString("\n")
        return "-----BEGIN $label-----\n$b64\n-----END $label-----\n"
    }

    /**
     * The value is a PrintableString when every character is allowed. Otherwise, for example with
     * '@' or an accented letter, it becomes a UTF8String.
     */
    private fun rdn(oid: String, value: String): ByteArray =
        Der.set(Der.seq(Der.oid(oid), if (Der.isPrintable(value)) Der.printable(value) else Der.utf8(value)))

    /**
     * CertificationRequest = Sequence{ CertificationRequestInfo, SignatureAlgorithmIdentifier, SignatureValue }.
     * CertificationRequestInfo = Sequence{ version=0, subject, SubjectPublicKeyInfo, [0] IMPLICIT SET attributes }.
     */
    private fun build(keys: KeyPair, subject: ByteArray, attributes: ByteArray): ByteArray {
        // The public key's standard encoding is used as SubjectPublicKeyInfo exactly as it comes.
        // The leading integer 0 is the request version.
        val info = Der.seq(Der.integer(0), subject, keys.public.encoded, attributes)
        // The signature covers these exact `info` bytes, which are then embedded unchanged.
        // Rebuilding `info` between signing and assembly would break the signature.
        val signature = Signature.getInstance("SHA512withRSA").run {
            initSign(keys.private)
            update(info)
            sign()
        }
        // This algorithm identifier must name the same algorithm as `SHA512withRSA` above. Its
        // parameters are an explicit NULL.
        val algorithm = Der.seq(Der.oid(Der.OID_SHA512_RSA), Der.NULL)
        return Der.seq(info, algorithm, Der.bitString(signature))
    }
}
