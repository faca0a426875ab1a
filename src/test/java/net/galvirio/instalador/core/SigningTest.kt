/*
 * Checks two parts of the signing code: the subject alternative names that Csr.distributor puts in
 * a CSR, and SamsungCa.parseCertificates reading one certificate from each answer format it
 * accepts.
 */
package net.galvirio.instalador.core

import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class SigningTest {

    @Test
    fun distributorCsrNamesThePackageThenEachDuidInOrder() {
        // The DUID list has a duplicate on purpose. The names must keep it and keep the given
        // order, after the package entry.
        val csr = PKCS10CertificationRequest(Csr.distributor(Csr.newKeyPair(), "revenda@example.com", listOf("DUIDB", "DUIDA", "DUIDB")))
        val san = GeneralNames.fromExtensions(csr.requestedExtensions, Extension.subjectAlternativeName)
        assertEquals(
            listOf("URN:tizen:packageid=", "URN:tizen:deviceid=DUIDB", "URN:tizen:deviceid=DUIDA", "URN:tizen:deviceid=DUIDB"),
            san.names.map { it.name.toString() },
        )
    }

    @Test
    fun parsesCertificatesFromPemXmlAndJson() {
        val ca = SamsungCa.authorCa()
        val pem = Csr.pem(ca.encoded, "CERTIFICATE")
        val b64 = Base64.getEncoder().encodeToString(ca.encoded)
        // The same certificate appears four ways: PEM after other text, base64 in an XML element,
        // PEM with escaped newlines in JSON, and base64 under a "cert" key.
        val bodies = listOf(
            "Resposta\n$pem",
            "<Response><Certificate>$b64</Certificate></Response>",
            "{\"certificate\": \"${pem.replace("\n", "\\n")}\"}",
            "{\"cert\":\"$b64\"}",
        )
        for (body in bodies) assertEquals(body, listOf(ca), SamsungCa.parseCertificates(body.toByteArray()))
        // Content that is not base64 gives an empty list instead of throwing.
        assertTrue(SamsungCa.parseCertificates("<Certificate>não é base64</Certificate>".toByteArray()).isEmpty())
    }
}
