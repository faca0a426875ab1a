package net.galvirio.instalador.core

// Textos de orientação para ligar o modo desenvolvedor (ON + IP do Host PC + reinício).
// Parametrizado pelo texto [who] que indica de qual aparelho é o IP a digitar na TV.
object Guide {

    /**
     * RESTART is also the final step of stepsTurnOn and of the OtherIp steps, so editing it
     * changes every guide.
     */
    const val RESTART =
        "Reinicie a TV: segure o botão de ligar do controle até ela desligar e ligue de novo (ou tire da tomada por 30 segundos)."

    /** "Ligar modo desenvolvedor" (5 passos). [who] descreve de qual aparelho é o IP a digitar. */
    fun stepsTurnOn(who: String): String =
        "1. No controle, aperte Home e abra Apps.\n" +
            "2. Digite 1 2 3 4 5 (números do controle ou do teclado da tela).\n" +
            "3. Ligue o Developer mode (ON).\n" +
            "4. Em Host PC IP, digite o IP $who (abaixo) e confirme em OK.\n" +
            "5. " + RESTART

    /** Mensagem quando o scan [net] não encontrou nenhuma TV Samsung. */
    fun noTv(net: ScanResult, who: String): String {
        // The range shown is the scan prefix followed by ".x".
        val rango = "${net.prefix}.x"
        // One answer or none points to client isolation rather than a TV on another subnet, so the
        // advice differs.
        return if (net.alive <= 1) {
            // Apenas el router (o nadie): AP isolation muy probable.
            "Só ${net.alive} aparelho(s) respondeu(ram) nesta rede ($rango). Este Wi-Fi parece isolar os aparelhos entre si (comum em rede de visitante ou de loja): o app não consegue ver a TV. Use a mesma rede da TV sem isolamento (no roteador: desligar \"isolamento de clientes\"/\"AP isolation\") ou digite o IP da TV. Veja o IP na TV: Configurações > Geral > Rede > Status da rede."
        } else {
            // Hubo IPs vivos pero ninguna TV Samsung: lo más habitual es que la TV esté en otra subred/Wi-Fi.
            "Achei ${net.alive} aparelhos nesta rede ($rango), mas nenhuma TV Samsung ligada. Veja o IP na TV: Configurações > Geral > Rede > Status da rede. Se o IP não começar com ${net.prefix}., a TV está em outra rede: conecte $who na mesma rede dela. TV desligada, em espera ou em modo loja (demonstração) também não aparece."
        }
    }

    /** Texto listo para mostrar, según estado. → Triple(titulo, cuerpo, flag). */
    fun text(tv: FoundTv, r: TvReadiness, who: String): Triple<String, String, Boolean> =
        when (r) {
            // The flag is true only for DevModeOff, OtherIp, and NeedsRestart with an unknown
            // developer mode. Ready carries an empty body.
            TvReadiness.Ready -> Triple("TV pronta para instalar ✓", "", false)
            TvReadiness.NotSamsung -> Triple(
                "Este aparelho não é uma TV Samsung",
                "Escolha outra TV ou digite o IP certo.",
                false,
            )
            // These are the full five steps, including switching the mode ON. The OtherIp text is
            // a four-step variant without that step.
            TvReadiness.DevModeOff -> Triple(
                "Falta ligar o modo desenvolvedor",
                stepsTurnOn(who),
                true,
            )
            // Ya esta ON pero el IP configurado no es el nuestro.
            is TvReadiness.OtherIp -> Triple(
                "Modo desenvolvedor com o IP de outro aparelho",
                "Na TV está o IP ${r.ip}. Ele precisa ser o IP $who:\n" +
                    "1. No controle, aperte Home e abra Apps.\n" +
                    "2. Digite 1 2 3 4 5.\n" +
                    "3. Em Host PC IP, troque pelo IP abaixo e confirme em OK.\n" +
                    "4. " + RESTART,
                true,
            )
            // Falta el reinicio. Si el modo dev es desconocido (null), se guia tambien para ligarlo.
            TvReadiness.NeedsRestart -> if (tv.developerMode == null) {
                // With developerMode unknown, it cannot be told whether the mode is on, so both
                // the turn-on steps and the restart are shown.
                Triple(
                    "Falta ligar o modo desenvolvedor ou reiniciar a TV",
                    "Se ainda não ligou o modo desenvolvedor:\n${stepsTurnOn(who)}\n\nSe já ligou: $RESTART",
                    true,
                )
            } else {
                Triple(
                    "Falta reiniciar a TV",
                    "O modo desenvolvedor está ligado com o IP certo. $RESTART O app confere sozinho quando ela voltar.",
                    false,
                )
            }
        }
}
