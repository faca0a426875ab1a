/*
 * Builds a signed widget package from the files of an existing one. readEntries pulls the
 * non-directory entries out of a ZIP, leaving out its signature files. sign then builds the author
 * signature over those files, and the distributor signature over the same files plus the author
 * signature's bytes. It writes everything to a new ZIP. The signature XML is assembled as literal
 * strings, so the bytes that are hashed or signed are exactly the text that gets written. The
 * author signature must be built first, because the distributor's References include it.
 */
package net.galvirio.instalador.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Construcción byte-exacta de una firma W3C (dsig-1.0 + widgets-digsig).
 *
 * El canónico es Exclusive XML C14N SIN comentarios: sobre nuestros strings no
 * hay nada que podar ni comentarios, así que el texto generado ya es canónico.
 */
internal object WgtSigner {

    /**
     * This namespace is added by text replacement to SignedInfo and Object only when computing
     * digests and signatures. In the written file, those elements inherit it from the enclosing
     * Signature element.
     */
    private const val NS = "http://www.w3.org/2000/09/xmldsig#"
    private const val SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512"
    const val AUTHOR_FILE = "author-signature.xml"
    const val DISTRIBUTOR_FILE = "signature1.xml"

    /** Entradas del ZIP excluyendo las firmas propias. */
    fun readEntries(wgt: ByteArray): Map<String, ByteArray> {
        // Entries are kept in name order. If an entry name repeats, the later bytes replace the
        // earlier ones.
        val out = sortedMapOf<String, ByteArray>()
        ZipInputStream(wgt.inputStream()).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                // Directories get no Reference, so they are not part of either signature.
                if (e.isDirectory) continue
                if (isSignature(e.name)) continue
                out[e.name] = zin.readBytes()
            }
        }
        return out
    }

    /** Ficheros de firma del propio paquete: author-signature.xml y signatureN.xml. */
    private fun isSignature(name: String): Boolean =
        name == AUTHOR_FILE || Regex("signature\\d+\\.xml").matches(name)

    /** Añade author-signature.xml y signature1.xml. */
    fun sign(
        files: Map<String, ByteArray>,
        author: SigningIdentity,
        distributor: SigningIdentity
    ): ByteArray {
        // Signature files are filtered out again here because callers may pass any map. Sorting
        // puts the References in name order.
        val fileRefs = files.filterKeys { !isSignature(it) }
            .toSortedMap()
        val authorXml = signatureXml("AuthorSignature", "role-author", fileRefs, author)
        // The author XML is added as one more file, so the distributor digest covers its exact
        // bytes. For example, with the files a.txt and index.html, the distributor SignedInfo
        // holds three file References plus #prop.
        val allRefs = (fileRefs + (AUTHOR_FILE to authorXml)).toSortedMap()
        val distribXml = signatureXml("DistributorSignature", "role-distributor", allRefs, distributor)

        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zos ->
            fun put(name: String, data: ByteArray) {
                zos.putNextEntry(ZipEntry(name))
                zos.write(data)
                zos.closeEntry()
            }
            // Entry order in the output is author-signature.xml first, then the content files,
            // then signature1.xml.
            put(AUTHOR_FILE, authorXml)
            fileRefs.forEach { (n, d) -> put(n, d) }
            put(DISTRIBUTOR_FILE, distribXml)
        }
        return out.toByteArray()
    }

    /** <SignedInfo> con una referencia por fichero y otra a la propiedad. */
    fun signedInfo(id: String, role: String, files: Map<String, ByteArray>): String {
        val sb = StringBuilder()
        sb.append("<SignedInfo>\n")
        sb.append(
            "<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></CanonicalizationMethod>\n"
        )
        sb.append(
            "<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512\"></SignatureMethod>\n"
        )
        // Each file gets one Reference holding the SHA-512 digest of its raw bytes.
        for ((name, data) in files) {
            sb.append("<Reference URI=\"").append(uri(name)).append("\">\n")
            sb.append("<DigestMethod Algorithm=\"$SHA512\"></DigestMethod>\n")
            sb.append("<DigestValue>").append(b64(sha512(data))).append("</DigestValue>\n")
            sb.append("</Reference>\n")
        }
        // referencia a la propiedad (transform c14n11)
        val propXml = propObject(id, role)
        // para el digest de la propiedad, el <Object> se trata como nodo standalone
        // con la xmldsig default declarada.
        val propStandalone = propXml.replaceFirst(
            "<Object Id=\"prop\">",
            "<Object xmlns=\"$NS\" Id=\"prop\">"
        )
        // This digest is taken over the standalone form of the Object, which carries xmlns. The
        // written Object does not carry it.
        sb.append("<Reference URI=\"#prop\">\n")
        sb.append("<Transforms>\n")
        sb.append(
            "<Transform Algorithm=\"http://www.w3.org/2006/12/xml-c14n11\"></Transform>\n"
        )
        sb.append("</Transforms>\n")
        sb.append("<DigestMethod Algorithm=\"$SHA512\"></DigestMethod>\n")
        sb.append("<DigestValue>")
            .append(b64(sha512(propStandalone.toByteArray(Charsets.UTF_8))))
            .append("</DigestValue>\n")
        sb.append("</Reference>\n")
        sb.append("</SignedInfo>")
        return sb.toString()
    }

    /**
     * Target must match the Signature Id. signedInfo finds the opening tag by its exact text and
     * replaces it, so changing that tag here makes the replaceFirst silently do nothing and
     * changes the digest.
     */
    fun propObject(id: String, role: String): String =
        "<Object Id=\"prop\"><SignatureProperties xmlns:dsp=\"http://www.w3.org/2009/xmldsig-properties\">" +
            "<SignatureProperty Id=\"profile\" Target=\"#$id\"><dsp:Profile URI=\"http://www.w3.org/ns/widgets-digsig#profile\"></dsp:Profile></SignatureProperty>" +
            "<SignatureProperty Id=\"role\" Target=\"#$id\"><dsp:Role URI=\"http://www.w3.org/ns/widgets-digsig#$role\"></dsp:Role></SignatureProperty>" +
            "<SignatureProperty Id=\"identifier\" Target=\"#$id\"><dsp:Identifier></dsp:Identifier></SignatureProperty>" +
            "</SignatureProperties></Object>"

    private fun signatureXml(
        id: String,
        role: String,
        files: Map<String, ByteArray>,
        who: SigningIdentity
    ): ByteArray {
        val signedInfo = signedInfo(id, role, files)
        // el SignedInfo que se canonicaliza lleva la xmldsig default declarada
        val signedInfoForSig = signedInfo.replaceFirst(
            "<SignedInfo>",
            "<SignedInfo xmlns=\"$NS\">"
        )
        // The signature is computed over the SignedInfo text that has xmlns added. The SignedInfo
        // text actually written omits it, because it sits inside Signature.
        val sig = Signature.getInstance("SHA512withRSA")
        sig.initSign(who.key)
        sig.update(signedInfoForSig.toByteArray(Charsets.UTF_8))
        val sigValue = sig.sign()

        val sb = StringBuilder()
        sb.append("<Signature xmlns=\"$NS\" Id=\"$id\">\n")
        sb.append(signedInfo).append("\n")
        sb.append("<SignatureValue>\n").append(b64(sigValue)).append("\n</SignatureValue>\n")
        sb.append("<KeyInfo>\n<X509Data>\n")
        // The signer certificate is written first, then the ca certificate, each in DER encoding.
        for (cert in listOf(who.certificate, who.ca)) {
            sb.append("<X509Certificate>\n").append(b64(cert.encoded)).append("\n</X509Certificate>\n")
        }
        sb.append("</X509Data>\n</KeyInfo>\n")
        // This is the same string whose namespaced form was digested in the #prop Reference.
        sb.append(propObject(id, role)).append("\n")
        sb.append("</Signature>")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * A new MessageDigest is created on each call, so no digest state is shared between calls.
     */
    private fun sha512(b: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").digest(b)

    /**
     * The encoded text is split into lines of 76 characters. For example, a 64-byte SHA-512 digest
     * becomes 88 characters, written as lines of 76 and 12.
     */
    private fun b64(b: ByteArray): String =
        Base64.getEncoder().encodeToString(b).chunked(76).joinToString("\n")

    /** Segmentos de ruta codificados con URLEncoder, espacios como %20, '~' intacto y '&' escapado para XML. */
    private fun uri(name: String): String =
        name.split('/').joinToString("/") {
            // Splitting on '/' keeps the path separators unencoded. For example, "img/a b~c.png"
            // becomes "img/a%20b~c.png", because URLEncoder gives '+' for the space and "%7E" for
            // '~', and both are then replaced.
            URLEncoder.encode(it, "UTF-8").replace("+", "%20").replace("%7E", "~")
        }.replace("&", "&amp;")
}
