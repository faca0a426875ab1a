package net.galvirio.instalador.core

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Acompanha a TV escolhida e publica cada novo estado em onChange. So a voz dos textos muda (who).
 */
class TvWatcher(
    private val hostIp: () -> String?,
    private val onChange: (TvView) -> Unit,
    private val who: String = "deste celular",
    private val checkMs: Long = 4000,
) {
    @Volatile
    var ip: String? = null
        private set

    @Volatile
    var lastScan: ScanResult? = null
        private set

    @Volatile
    var view: TvView = TvView(
        null, null, null,
        title = "Procurando sua TV…",
        guide = "Deixe o celular no mesmo Wi-Fi da TV e a TV ligada.",
        showHostIp = false,
        hostIp = null, tvs = emptyList(),
    )
        private set

    @Volatile
    private var tvs: List<FoundTv> = emptyList()

    @Volatile
    private var watching = false

    /** Enquanto pausada, a vigia nao reconfere a TV. */
    @Volatile
    var paused = false

    /** Passa a vigiar a TV: reconfere a cada checkMs enquanto ela nao esta pronta. */
    fun start() {
        if (watching) return
        watching = true
        thread(isDaemon = true, name = "tv-watcher") {
            while (watching) {
                // Sleeps before checking, so the first check comes checkMs after start.
                Thread.sleep(checkMs)
                // Nothing is rechecked while paused, before a TV is chosen, or once it is Ready. A
                // Ready TV is only read again through refresh or select.
                if (paused || ip == null || view.readiness == TvReadiness.Ready) continue
                // Falha de rede nao derruba a vigia, ela so tenta de novo no proximo passo.
                runCatching { refresh() }
            }
        }
    }

    fun stop() {
        // The loop ends after its current sleep, within about checkMs.
        watching = false
    }

    @Volatile
    private var scanning = false
    private val waiting = ArrayList<(List<FoundTv>) -> Unit>()

    /**
     * Procura a TV numa thread propria. Uma busca por vez: quem chama no meio aguarda o mesmo
     * resultado.
     */
    fun scan(onDone: (List<FoundTv>) -> Unit = {}): Thread = thread(isDaemon = true) {
        // Registering the callback and testing the flag under one lock means a caller that arrives
        // mid-scan is always in the list the running scan drains, so it gets that scan's result.
        synchronized(this) {
            waiting.add(onDone)
            if (scanning) return@thread
            scanning = true
        }
        val list = try {
            doScan()
        } catch (e: Exception) {
            // Uma busca que falha (a rede caiu no meio) termina como as outras: a tela deixa de
            // marcar a busca e quem aguarda recebe a lista vazia.
            runCatching {
                publish(
                    if (ip != null) view.copy(scanning = false)
                    else view.copy(
                        title = "A busca falhou",
                        guide = "Procure de novo ou digite o IP da TV.",
                        scanning = false,
                    )
                )
            }
            emptyList()
        } finally {
            // Reset even when doScan throws, so a failed scan does not block every later one.
            scanning = false
        }
        // Take and clear the waiters under the lock, then call them outside it. Each callback is
        // wrapped so one that throws does not skip the rest.
        val callers = synchronized(this) {
            val copy = waiting.toList()
            waiting.clear()
            copy
        }
        callers.forEach { runCatching { it(list) } }
    }

    private fun doScan(): List<FoundTv> {
        val h = hostIp()
        if (h == null) {
            publish(
                TvView(
                    ip, null, null,
                    title = "Conecte o celular no Wi-Fi",
                    guide = "O celular precisa estar no mesmo Wi-Fi da TV.",
                    showHostIp = false, hostIp = null, tvs = tvs,
                )
            )
            return emptyList()
        }
        if (ip == null) {
            publish(
                TvView(
                    null, null, null,
                    title = "Procurando sua TV…",
                    guide = "Aguarde, procurando a TV nesta rede… " +
                        "Não feche o app: leva até 30 segundos.",
                    showHostIp = false, hostIp = h, tvs = tvs, scanning = true,
                )
            )
        } else {
            // Ja ha TV escolhida: so marca a busca, sem apagar o que esta na tela.
            publish(view.copy(scanning = true))
        }
        val r = TvScan.scanNet(h) { pct ->
            // Mostra o progresso da busca enquanto nenhuma TV foi escolhida.
            if (ip == null) {
                publish(
                    view.copy(
                        guide = "Aguarde, procurando a TV nesta rede… $pct%. " +
                            "Não feche o app: leva até 30 segundos.",
                    )
                )
            }
        }
        lastScan = r
        // Descarta o que se sabe nao ser Tizen.
        val list = r.tvs.filter { it.tizen != false }
        tvs = list
        // Com uma TV ja escolhida, a busca so atualiza a lista, sem trocar de TV sozinha.
        if (ip != null) {
            publish(view.copy(tvs = list, scanning = false))
            return list
        }
        // So avanca sozinho quando nao ha duvida: uma TV so. Com mais de uma a usuaria escolhe.
        when {
            list.size == 1 -> select(list[0].ip)
            list.isEmpty() -> publish(
                TvView(
                    null, null, null,
                    title = "Nenhuma TV Samsung achada",
                    guide = Guide.noTv(r, who),
                    showHostIp = false, hostIp = h, tvs = list,
                )
            )
            else -> publish(
                TvView(
                    null, null, null,
                    title = "Escolha a TV",
                    guide = "Achei mais de uma TV Samsung nesta rede.",
                    showHostIp = false, hostIp = h, tvs = list,
                )
            )
        }
        return list
    }

    fun select(newIp: String) {
        // Under publishFor's lock, so a check of the previous TV that is still running publishes
        // nothing after this.
        synchronized(this) {
            ip = newIp.trim()
            publish(view.copy(ip = ip, readiness = null, title = "Conferindo a TV…", guide = ""))
        }
        // refresh does network I/O, so select returns right after showing "Conferindo a TV…".
        thread (isDaemon = true) {
            runCatching { refresh() }
        }
    }

    /** Le a TV de novo e diz o proximo passo. */
    fun refresh() {
        val a = ip ?: return
        val h = hostIp()
        // Endereco com porta: a TV conta como pronta se a porta aceita conexao.
        if (a.contains(':')) {
            val alive = runCatching {
                Socket().use {
                    it.connect(InetSocketAddress(a.substringBefore(':'), a.substringAfter(':').toInt()), 1500)
                }
            }.isSuccess
            val r = if (alive) TvReadiness.Ready else TvReadiness.NeedsRestart
            publishFor(a, describe(FoundTv(a, "TV ($a)", sdbOpen = alive), r, h))
            return
        }
        val tv = TvScan.check(a)
        if (tv == null) {
            // Sem resposta a TV nao e declarada perdida: a vigia confere de novo sozinha.
            publishFor(a,
                TvView(
                    a, null, null,
                    title = "Aguardando a TV…",
                    guide = "Não encontro a TV em $a agora. Se ela está reiniciando, espere ligar: " +
                        "o app confere sozinho. Se trocou de rede, procure de novo.",
                    showHostIp = false, hostIp = h, tvs = tvs,
                )
            )
            return
        }
        publishFor(a, describe(tv, TvScan.readiness(tv, h), h))
    }

    /** Publishes what was read from a only while a is still the chosen TV. */
    private fun publishFor(a: String, v: TvView) = synchronized(this) { if (ip == a) publish(v) }

    private fun describe(tv: FoundTv, r: TvReadiness, mine: String?): TvView {
        val (title, text, warn) = Guide.text(tv, r, who)
        return TvView(tv.ip, tv, r, title, text, warn, mine, tvs)
    }

    /**
     * view is set before onChange, so a listener that reads view sees the new state. onChange runs
     * on whichever thread published.
     */
    private fun publish(v: TvView) {
        view = v
        onChange(v)
    }
}

/**
 * Instala o app na TV e devolve o appId. sign recebe o identificador da TV e devolve o pacote
 * assinado para ela. Sem porta no endereco, usa a 26101.
 */
@Throws(Exception::class)
fun installOnTv(
    ip: String,
    onStatus: (String) -> Unit,
    sign: (duid: String) -> SignedWgt,
): String {
    val (host, port) = if (":" in ip) ip.substringBefore(":") to ip.substringAfter(":").toInt() else ip to Sdb.PORT
    TvInstaller(host, port).use { inst ->
        onStatus("Conectando na TV…")
        // Any failure here becomes one IOException carrying the user-facing advice.
        val duid = try { inst.duid() } catch (e: Exception) {
            throw IOException("A TV não aceitou a conexão. Confira se o Host PC IP do modo " +
                "desenvolvedor é o deste celular e reinicie a TV.")
        }
        onStatus("TV conectada. Preparando o app para esta TV…")
        val pack = sign(duid)
        inst.install(pack.wgt, pack.appId, null, onStatus)
        onStatus("Abrindo o app na TV…")
        // The app is already installed at this point, so a failed launch is ignored and the appId
        // is still returned.
        runCatching { inst.launch(pack.appId) }
        return pack.appId
    }
}
