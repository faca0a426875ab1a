package net.galvirio.instalador.core

/** resultado de uma assinatura: o id do app e o widget.wgt montado. */
class SignedWgt(val appId: String, val wgt: ByteArray)
