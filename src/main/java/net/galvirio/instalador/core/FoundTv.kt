package net.galvirio.instalador.core

/** Samsung TV found on the network. */
data class FoundTv(
    val ip: String,
    val name: String? = null,
    val model: String? = null,
    val developerMode: Boolean? = null,   // true = modo desenvolvedor ligado
    val developerIp: String? = null,      // IP "Host PC" configurado (pode não ser este PC)
    val year: Int? = null,
    val tizen: Boolean? = null,
    /** true se a porta SDB respondeu no scan. */
    val sdbOpen: Boolean = false,
)
