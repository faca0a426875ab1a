package net.galvirio.instalador.core

import java.security.PrivateKey
import java.security.cert.X509Certificate

/** a identidade de assinatura: chave, certificado e CA. */
class SigningIdentity(val key: PrivateKey, val certificate: X509Certificate, val ca: X509Certificate)
