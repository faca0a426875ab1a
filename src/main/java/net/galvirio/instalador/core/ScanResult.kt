package net.galvirio.instalador.core

/** Resultado de uma varredura: TVs achadas + estatísticas. */
data class ScanResult(
    val tvs: List<FoundTv>,
    val alive: Int,      // hosts que responderam
    val prefix: String,  // ex.: "192.168.1."
    val ms: Long = 0L,
)
