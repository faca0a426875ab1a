package net.galvirio.instalador.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLDecoder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

/**
 * Emissão dos certificados de autor e de distribuidor pela CA da Samsung,
 * a partir de um CSR e do login OAuth da sessão.
 */
object SamsungCa {
    /** A base da CA vem da propriedade `samsungca.url`, lida a cada pedido. */
    private val base: String get() = System.getProperty("samsungca.url", "https://svdca.samsungqbe.com")
    val AUTHOR_URL: String get() = "$base/apis/v3/authors"
    val DISTRIBUTOR_URL: String get() = "$base/apis/v3/distributors"

    /** Porta local do callback do login OAuth e a URL que abre o login. */
    const val CALLBACK_PORT = 4794
    const val LOGIN_URL =
        "https://account.samsung.com/mobile/account/check.do" +
            "?serviceID=SERVICE_ID_PLACEHOLDER&actionID=StartOAuth2&accessToken=Y" +
            "&redirect_uri=http://localhost:$CALLBACK_PORT/signin/callback"

    /**
     * Espera um pedido em 127.0.0.1:[CALLBACK_PORT] em /signin/callback, lê o campo `code` do
     * formulário (JSON com access_token, userId e inputEmailID) e responde uma página curta.
     */
    fun awaitLogin(): SamsungLogin =
        ServerSocket(CALLBACK_PORT, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            server.accept().use { s ->
                val input = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                val size = head.firstNotNullOfOrNull { Regex("(?i)content-length:\\s*(\\d+)").find(it) }
                    ?.groupValues?.get(1)?.toInt() ?: 0
                // O formulário vem em URL-encoding (ASCII): um caractere por byte.
                val body = CharArray(size)
                var n = 0
                while (n < size) n += input.read(body, n, size - n).takeIf { it > 0 } ?: break
                val code = String(body, 0, n).split('&').firstOrNull { it.startsWith("code=") }
                    ?.let { URLDecoder.decode(it.removePrefix("code="), "UTF-8") }.orEmpty()
                fun field(name: String) = Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(code)?.groupValues?.get(1)
                val page = "<html><body><h3>Login feito. Volte para o app.</h3></body></html>".toByteArray()
                s.getOutputStream().write(
                    ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                        "Content-Length: ${page.size}\r\nConnection: close\r\n\r\n").toByteArray() + page,
                )
                SamsungLogin(
                    field("access_token") ?: throw IOException("o login não devolveu o access_token"),
                    field("userId").orEmpty(),
                    field("inputEmailID").orEmpty(),
                )
            }
        }

    /**
     * CSR → certificado de autor emitido pela Samsung. Token e user_id vêm
     * do login OAuth da sessão.
     */
    fun author(login: SamsungLogin, csrPem: String): X509Certificate {
        val body = post(AUTHOR_URL, login, csrPem, "author.csr", emptyList())
        // Only the first parsed certificate is used; any others in the body are ignored.
        return parseCertificates(body).firstOrNull()
            ?: throw IOException("a Samsung não devolveu o certificado de autor: ${preview(body)}")
    }

    /** CSR → certificado de distribuidor + corpo da resposta (device-profile.xml). */
    fun distributor(login: SamsungLogin, csrPem: String): Distributor {
        val body = post(
            DISTRIBUTOR_URL, login, csrPem, "distributor.csr",
            listOf(
                "privilege_level" to "Public",
                "developer_type" to "Individual",
            ),
        )
        val cert = parseCertificates(body).firstOrNull()
            ?: throw IOException("a Samsung não devolveu o certificado de distribuidor: ${preview(body)}")
        // The whole response body is kept as the device profile, not only the certificate.
        return Distributor(cert, body)
    }

    /** A CA pública de autor, lida dos recursos. */
    fun authorCa(): X509Certificate = loadResource("/ca/vd-author-ca.crt")

    /** A CA pública de distribuidor, lida dos recursos. */
    fun distributorCa(): X509Certificate = loadResource("/ca/vd-distributor-public-ca.crt")

    private fun loadResource(path: String) =
        SamsungCa::class.java.getResourceAsStream(path)!!.use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }

    /** Resposta da Samsung ao distributors: certificado + corpo devolvido. */
    class Distributor(val certificate: X509Certificate, val deviceProfileXml: ByteArray)

    /**
     * POST multipart/form-data montado à mão: campos do login, campos extras
     * e o CSR como arquivo.
     */
    private fun post(
        url: String,
        login: SamsungLogin,
        csrPem: String,
        csrName: String,
        extras: List<Pair<String, String>>,
    ): ByteArray {
        /**
         * The boundary text must never appear inside a field value or the CSR, or the server would
         * split the body there.
         */
        val boundary = "*****"
        val buf = ByteArrayOutputStream()

        fun field(name: String, value: String) {
            buf.write(
                (("--$boundary\r\n" +
                    "Content-Type: text/plain; charset=utf-8\r\n" +
                    "Content-Disposition: form-data; name=$name\r\n\r\n" +
                    "$value\r\n").toByteArray()),
            )
        }

        field("access_token", login.accessToken)
        field("user_id", login.userId)
        field("platform", "VD")
        for ((name, value) in extras) {
            field(name, value)
        }

        buf.write("--$boundary\r\nContent-Disposition: form-data; name=csr; filename=$csrName\r\n\r\n".toByteArray())
        buf.write(csrPem.toByteArray())
        /**
         * The trailing "--" closes the multipart body; without it the last part is left open.
         */
        buf.write("\r\n--$boundary--\r\n".toByteArray())

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("content-type", "multipart/form-data; boundary=\"$boundary\"")
        }
        conn.outputStream.use { it.write(buf.toByteArray()) }
        val code = conn.responseCode
        /**
         * On a non-2xx code the error stream may be null; the body is then empty rather than null.
         */
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.use { it.readBytes() } ?: ByteArray(0)
        println("SamsungCa ${url.substringAfterLast('/')} -> $code ${body.size}B ${preview(body).replace('\n',' ')}")
        // Um 429 vira uma mensagem que na tela faça sentido.
        if (code == 429)
            throw IOException("a Samsung pediu para esperar: muitas tentativas seguidas. Tente de novo em alguns minutos.")
        if (code !in 200..299)
            throw IOException("a Samsung recusou o pedido ($code): ${preview(body)}")
        return body
    }

    /**
     * A resposta pode vir como PEM, como XML, ou como JSON com "certificate"
     * (ou "cert").
     */
    fun parseCertificates(body: ByteArray): List<X509Certificate> {
        val text = body.toString(Charsets.UTF_8)
        val factory = CertificateFactory.getInstance("X.509")
        val blobs = mutableListOf<String>()
        // PEM blocks are tried first; XML and then JSON are scanned only when every earlier format
        // yielded nothing, so a mixed response uses only its first matching form. A PEM block with
        // JSON's escaped line breaks (backslash) is left to the JSON form.
        Regex("-----BEGIN CERTIFICATE-----([^-\\\\]+)-----END CERTIFICATE-----")
            .findAll(text).mapTo(blobs) { it.groupValues[1] }
        if (blobs.isEmpty())
            Regex("<Certificate>([^<]+)</Certificate>")
                .findAll(text).mapTo(blobs) { it.groupValues[1] }
        if (blobs.isEmpty())
            Regex("\"(?:certificate|cert)\"\\s*:\\s*\"([^\"]+)\"")
                .findAll(text).mapTo(blobs) {
                    // JSON carries line breaks as the two characters backslash and n, so they are
                    // turned back into newlines and the PEM armor lines are removed before
                    // decoding.
                    it.groupValues[1].replace("\\n", "\n")
                        .replace(Regex("-----[A-Z ]+-----"), "")
                }
        // A blob that fails to decode or parse is dropped, so an unreadable response gives an
        // empty list rather than an exception.
        return blobs.mapNotNull { blob ->
            runCatching {
                // All whitespace is removed so wrapped Base64 decodes the same as one long line.
                val der = Base64.getMimeDecoder().decode(blob.replace(Regex("\\s"), ""))
                factory.generateCertificate(ByteArrayInputStream(der)) as X509Certificate
            }.getOrNull()
        }
    }

    private fun preview(body: ByteArray) = body.toString(Charsets.UTF_8).take(300)
}
