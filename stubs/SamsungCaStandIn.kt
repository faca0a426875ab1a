// Stand-in for the Samsung CA (an outside server that can't be had here). It answers the multipart
// POSTs that SamsungCa sends to /apis/v3/authors and /apis/v3/distributors: it checks the login
// fields and the CSR's signature, then issues an X.509 certificate with the CSR's subject and
// public key, signed with the stand-in CA key in stubs/ca/ (whose certificate SamsungCa.authorCa()
// and distributorCa() read). A distributor certificate carries the CSR's subjectAltName.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import net.galvirio.instalador.core.Csr
import net.galvirio.instalador.core.SamsungCa
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest

class SamsungCaStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/apis/v3/authors") { issue(it, "vd-author-ca", SamsungCa.authorCa(), false) }
        server.createContext("/apis/v3/distributors") {
            issue(it, "vd-distributor-public-ca", SamsungCa.distributorCa(), true)
        }
        server.start()
    }

    private fun issue(ex: HttpExchange, caKey: String, ca: X509Certificate, distributor: Boolean) {
        val boundary = ex.requestHeaders.getFirst("content-type").orEmpty().substringAfter("boundary=").trim('"')
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split("--$boundary").associate { part ->
            val name = Regex("\\bname=\"?([^\";\\r\\n]+)").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
        if (form["access_token"].isNullOrBlank() || form["user_id"].isNullOrBlank())
            return ex.reply(401, "faltam access_token e user_id: faça o login de novo")
        val csr = runCatching { PKCS10CertificationRequest(decodePem(form["csr"]!!)) }.getOrNull()
        if (csr == null || !csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.subjectPublicKeyInfo)))
            return ex.reply(400, "CSR ilegível ou com assinatura inválida")
        val now = System.currentTimeMillis()
        val cert = X509v3CertificateBuilder(
            X500Name.getInstance(ca.subjectX500Principal.encoded), BigInteger.valueOf(now),
            Date(now - 60_000), Date(now + 5 * 365 * 86_400_000L), csr.subject, csr.subjectPublicKeyInfo,
        )
        if (distributor) csr.requestedExtensions?.getExtension(Extension.subjectAlternativeName)?.let(cert::addExtension)
        ex.reply(200, Csr.pem(cert.build(JcaContentSignerBuilder("SHA256withRSA").build(key(caKey))).encoded, "CERTIFICATE"))
    }

    private fun key(name: String): PrivateKey =
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(decodePem(File("stubs/ca/$name.key").readText())))

    override fun close() = server.stop(0)
}

/** The bytes of a PEM block (armor lines dropped). */
fun decodePem(pem: String): ByteArray = Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))

/** Sends [body] as the whole answer. */
fun HttpExchange.reply(code: Int, body: ByteArray, type: String = "application/json") {
    responseHeaders.set("content-type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}

fun HttpExchange.reply(code: Int, text: String) = reply(code, text.toByteArray(), "text/plain; charset=utf-8")
