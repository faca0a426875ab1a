package net.galvirio.instalador.core

/**
 * Estado da tela de TV, como dado.
 */
data class TvView(
    /** O IP digitado/escolhido — nem sempre igual a [tv].ip. */
    val ip: String?,
    /** A TV encontrada no último contato. */
    val tv: FoundTv?,
    /** O veredito ([TvScan.readiness]) — ou `null` se ainda não há. */
    val readiness: TvReadiness?,
    val title: String,
    val guide: String,
    /** Se a linha com o IP do computador deve aparecer. */
    val showHostIp: Boolean,
    val hostIp: String?,
    /** TVs achadas pela busca na rede. */
    val tvs: List<FoundTv>,
    /** Busca na rede em andamento. */
    val scanning: Boolean = false,
) {
    val ready: Boolean get() = readiness == TvReadiness.Ready

    /** Nome da TV (ou "TV Samsung") seguido do ano, se houver — ou `null` sem TV. */
    val nameLine: String?
        get() = tv?.let { listOfNotNull(it.name ?: "TV Samsung", it.year?.toString()).joinToString(" ") }
}
