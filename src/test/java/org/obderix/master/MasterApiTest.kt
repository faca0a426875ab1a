/*
 * Tests MasterApi against an in-memory MasterBackend. It covers the app catalog, a signed .wgt
 * whose two XML signatures and per-file SHA-512 digests are checked by hand, the reseller code
 * life cycle with its 401 answers, and how a throwaway HttpServer's bad answers turn into
 * IOException messages.
 */
package org.obderix.master

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.zip.ZipInputStream
import net.galvirio.instalador.core.SamsungLogin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.MasterBackend
import stubs.reply

class MasterApiTest {

    private val backend = MasterBackend()
    private val api = MasterApi(backend.url)
    private val login = SamsungLogin("token-1", "user-1", "revenda@example.com")

    @After
    fun stop() = backend.close()

    /** Checks both signatures of a .wgt; returns its distributor certificate. */
    private fun verifiedDistributor(wgt: ByteArray): X509Certificate {
        val files = HashMap<String, ByteArray>()
        // Unzips every entry into a name-to-bytes map.
        ZipInputStream(wgt.inputStream()).use { z -> generateSequence { z.nextEntry }.forEach { files[it.name] = z.readBytes() } }
        fun b64(s: String) = Base64.getMimeDecoder().decode(s)
        return listOf("author-signature.xml", "signature1.xml").map { name ->
            val xml = files.getValue(name).toString(Charsets.UTF_8)
            val refs = Regex("<Reference URI=\"([^\"#]+)\">\\s*<DigestMethod[^>]*></DigestMethod>\\s*<DigestValue>([^<]+)<")
                .findAll(xml).map { URLDecoder.decode(it.groupValues[1], "UTF-8") to it.groupValues[2] }.toList()
            // The author signature must cover every file except itself and signature1.xml. The
            // distributor signature (signature1.xml) covers every file but itself, so it also
            // covers author-signature.xml.
            assertEquals(files.keys - name - "signature1.xml", refs.map { it.first }.toSet())
            for ((file, digest) in refs)
                assertTrue(file, MessageDigest.getInstance("SHA-512").digest(files.getValue(file)).contentEquals(b64(digest)))
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(b64(Regex("<X509Certificate>([^<]+)<").find(xml)!!.groupValues[1]).inputStream()) as X509Certificate
            // The signature is checked over this exact text with the xmldsig namespace added, so
            // it passes only if SignedInfo was signed in this form.
            val signedInfo = Regex("<SignedInfo>.*</SignedInfo>", RegexOption.DOT_MATCHES_ALL).find(xml)!!.value
                .replaceFirst("<SignedInfo>", "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">")
            val ok = Signature.getInstance("SHA512withRSA").run {
                initVerify(cert)
                update(signedInfo.toByteArray())
                verify(b64(Regex("<SignatureValue>([^<]+)<").find(xml)!!.groupValues[1]))
            }
            assertTrue(name, ok)
            cert
        }.last()
    }

    @Test
    fun listsTheCatalog() {
        assertEquals(MasterApi.AppInfo("Ab12Cd34Ef.Relogio", "Relógio"), api.apps().first { it.id.endsWith(".Relogio") })
    }

    @Test
    fun signDirectGivesAWgtSignedForTheDuid() {
        val signed = api.signDirect(login, "Ab12Cd34Ef.Relogio", "7GCFNXJXAQEN4")
        assertEquals("Ab12Cd34Ef.Relogio", signed.appId)
        // Each alternative name is a pair of type and value; index 1 is the value.
        val names = verifiedDistributor(signed.wgt).subjectAlternativeNames.map { it[1] }
        assertTrue(names.toString(), "URN:tizen:deviceid=7GCFNXJXAQEN4" in names)
    }

    @Test
    fun resellerCodeShowsItsInstallsAndChanges() {
        val seller = SamsungLogin("token-2", "user-2", "loja@example.com")
        val code = api.myCode(seller, "Loja do Zé")
        // Signing with the seller's login records an install under that seller's reseller entry.
        api.signDirect(seller, "Ab12Cd34Ef.Relogio", "7GCFNXJXAQEN4")
        val info = api.codeInfo(code.token)
        assertEquals(listOf(code.code, "Loja do Zé", "loja@example.com"), listOf(info.code, info.nome, info.email))
        assertTrue(info.contaOk)
        // hojeOk counts only today's successful installs.
        assertEquals(1, info.hojeOk)
        val install = info.instalacoes.single()
        assertEquals(listOf("Ab12Cd34Ef.Relogio", "7GCFNXJXAQEN4", null), listOf(install.app, install.tv, install.erro))
        assertTrue(install.ok)

        // The token stays valid after the change, and codeInfo then shows the new code.
        val changed = api.newCode(code.token)
        assertFalse(changed == code.code)
        assertEquals(changed, api.codeInfo(code.token).code)
        assertThrows(MasterApi.Unauthorized::class.java) { api.codeInfo("token-desconhecido") }
        // A blank access token and user id count as not logged in.
        assertThrows(MasterApi.Unauthorized::class.java) { api.myCode(SamsungLogin("", "", "x@example.com"), "x") }
    }

    @Test
    fun readTurnsBadAnswersIntoErrors() {
        // Port 0 lets the system choose a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A 200 answer without the x-app-id header must fail instead of returning a package.
        server.createContext("/tv/samsung/assinar") { it.reply(200, "wgt".toByteArray()) }
        // The JSON "error" field becomes the exception message.
        server.createContext("/tv/samsung/status") { it.reply(503, "{\"error\":\"manutenção\"}".toByteArray()) }
        // A body that is not JSON gives a generic message with the status code.
        server.createContext("/tv/samsung/revenda") { it.reply(500, "<html>".toByteArray()) }
        server.start()
        try {
            val bad = MasterApi("http://127.0.0.1:${server.address.port}")
            assertEquals("resposta sem x-app-id", assertThrows(IOException::class.java) { bad.signDirect(login, "a", "b") }.message)
            assertEquals("manutenção", assertThrows(IOException::class.java) { bad.apps() }.message)
            assertEquals("servidor respondeu 500", assertThrows(IOException::class.java) { bad.codeInfo("t") }.message)
        } finally {
            server.stop(0)
        }
    }
}
