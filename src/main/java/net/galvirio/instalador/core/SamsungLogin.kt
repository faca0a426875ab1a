package net.galvirio.instalador.core

/** Login OAuth da sessão com a Samsung — o passaporte para emitir certificados. */
data class SamsungLogin(val accessToken: String, val userId: String, val email: String)
