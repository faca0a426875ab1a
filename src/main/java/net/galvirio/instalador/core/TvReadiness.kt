package net.galvirio.instalador.core

/** Estado de prontidão da TV alvo. */
sealed class TvReadiness {
    /** TV pronta para a instalação. */
    object Ready : TvReadiness()

    /** Developer mode desligado. */
    object DevModeOff : TvReadiness()

    /** A TV precisa reiniciar. */
    object NeedsRestart : TvReadiness()

    /** O aparelho no IP não é uma Samsung. */
    object NotSamsung : TvReadiness()

    /** Uma TV foi encontrada em outro IP. */
    data class OtherIp(val ip: String) : TvReadiness()
}
