package net.galvirio.instalador.core

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Procura TVs na sub-rede do celular: sonda a porta da API (8001) e a do SDB (26101)
 * e lê os dados da TV em `/api/v2/`.
 */
object TvScan {

    const val API_PORT = 8001

    fun isIpv4(v: String) =
        Regex("\\d{1,3}(\\.\\d{1,3}){3}").matches(v) &&
            v.split('.').all { it.toInt() <= 255 }

    fun isLanIp(v: String): Boolean {
        if (!isIpv4(v)) return false
        val o = v.split('.').map { it.toInt() }
        return o[0] == 10 || (o[0] == 172 && o[1] in 16..31) || (o[0] == 192 && o[1] == 168)
    }

    /** Escaneia a sub-rede do celular de .1 a .254 e devolve só as TVs achadas. */
    fun scan(phoneIp: String, timeoutMs: Int = 400): List<FoundTv> = scanNet(phoneIp, timeoutMs).tvs

    /**
     * Escaneia a sub-rede do celular (.1 a .254, menos o próprio celular).
     * [progress] recebe o % de hosts já varridos (0–100), a cada 10% — opcional.
     */
    fun scanNet(phoneIp: String, timeoutMs: Int = 400, progress: ((Int) -> Unit)? = null): ScanResult {
        val t0 = System.currentTimeMillis()
        val prefix = phoneIp.substringBeforeLast('.')
        val pool = Executors.newFixedThreadPool(48)
        val found = Collections.synchronizedList(mutableListOf<FoundTv>())
        val alive = AtomicInteger(0) // hosts que responderam em alguma das duas portas
        val done = AtomicInteger(0) // hosts já varridos, para o progresso
        val total = 253 // .1–.254 (o IP do celular fica de fora)
        for (i in 1..254) {
            val ip = "$prefix.$i"
            if (ip == phoneIp) continue
            pool.execute {
                val api = probe(ip, API_PORT, timeoutMs)
                val sdb = probe(ip, Sdb.PORT, timeoutMs)
                // TCP aberto OU recusado = há um host respondendo nesse endereço.
                if (api != Probe.NONE || sdb != Probe.NONE) alive.incrementAndGet()
                if (api == Probe.OPEN) {
                    val d = info(ip)
                    // sdbOpen reflete a 26101 medida agora.
                    found.add((d ?: FoundTv(ip)).copy(sdbOpen = sdb == Probe.OPEN))
                } else if (sdb == Probe.OPEN) {
                    // Sem API, mas com a 26101 aberta: tratada como Tizen em modo desenvolvedor.
                    found.add(FoundTv(ip, developerMode = true, tizen = true, sdbOpen = true))
                }
                // Progresso: só avisa quando muda a dezena do percentual.
                val visited = done.incrementAndGet()
                if (progress != null && visited * 10 / total != (visited - 1) * 10 / total) {
                    runCatching { progress(visited * 100 / total) }
                }
            }
        }
        pool.shutdown()
        pool.awaitTermination(30, TimeUnit.SECONDS)
        return ScanResult(
            tvs = found.sortedWith(compareBy({ it.tizen != true }, { it.ip.substringAfterLast('.').toInt() })),
            alive = alive.get(),
            prefix = prefix,
            ms = System.currentTimeMillis() - t0,
        )
    }

    /** Resultado de uma sonda TCP numa porta. */
    enum class Probe { OPEN, REFUSED, NONE }

    private fun probe(ip: String, port: Int, timeout: Int): Probe = try {
        Socket().use { s -> s.connect(InetSocketAddress(ip, port), timeout) }
        Probe.OPEN
    } catch (e: ConnectException) {
        // ECONNREFUSED: o host respondeu e recusou a porta — sinal de vida.
        // Outros ConnectException (sem rota etc.) contam como nada.
        if ((e.message ?: "").contains("refused", true) || (e.message ?: "").contains("ECONNREFUSED"))
            Probe.REFUSED else Probe.NONE
    } catch (e: Exception) {
        Probe.NONE
    }

    private fun open(ip: String, port: Int, timeout: Int) = probe(ip, port, timeout) == Probe.OPEN

    /**
     * Verifica UM endereço. `null` se não é IPv4 válido ou se nem a API nem a 26101 respondem.
     */
    fun check(ip: String): FoundTv? {
        if (!isIpv4(ip)) return null
        val sdb = open(ip, Sdb.PORT, 1500)
        info(ip)?.let { return it.copy(sdbOpen = sdb) }
        // Sem API, mas com a 26101 aberta.
        return if (sdb) FoundTv(ip, developerMode = true, tizen = true, sdbOpen = true) else null
    }

    /** `/api/v2/` da TV → dados de [parseInfo]. `null` se o [ip] é inválido ou a leitura falha. */
    fun info(ip: String): FoundTv? {
        if (!isIpv4(ip)) return null
        return try {
            val conn = URL("http://$ip:$API_PORT/api/v2/").openConnection() as HttpURLConnection
            conn.connectTimeout = 1500
            conn.readTimeout = 2500
            val body = conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
            parseInfo(ip, body)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Extrai os dados de um `/api/v2/` com regex, sem biblioteca de JSON.
     */
    fun parseInfo(ip: String, json: String): FoundTv {
        // Se o primeiro campo existe, decide pelo valor "Tizen"; senão, "type" contendo
        // "Samsung"; sem nenhum dos dois, fica `null`.
        val os = parseInfoField(json, "OS")
        val tizen = when {
            os != null -> os.equals("Tizen", ignoreCase = true)
            parseInfoField(json, "type") != null -> parseInfoField(json, "type")!!.contains("Samsung", ignoreCase = true)
            else -> null
        }
        // Ano do modelo: número capturado no campo "model" + 2000.
        val modelYear = parseInfoField(json, "model")?.let { Regex("^(\\d{2})_").find(it)?.groupValues?.get(1)?.toInt()?.plus(2000) }
        return FoundTv(
            ip = ip,
            name = parseInfoField(json, "name")?.removePrefix("[TV]")?.trim(),
            model = parseInfoField(json, "modelName"),
            developerMode = parseInfoField(json, "developerMode")?.let { it == "1" },
            developerIp = parseInfoField(json, "developerIP")?.takeIf { it.isNotBlank() && it != "0.0.0.0" },
            year = modelYear,
            tizen = tizen,
        )
    }

    /** Valor de um campo no JSON da TV (primeiro grupo do regex). */
    private fun parseInfoField(json: String, field: String): String? =
        Regex("\"" + field + "\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)

    /** Veredito sobre a TV: se dá para instalar agora ou o que falta. */
    fun readiness(tv: FoundTv, phoneIp: String?): TvReadiness = when {
        // Só descarta com prova: `tizen == null` não conta como "não é Samsung".
        tv.tizen == false -> TvReadiness.NotSamsung
        tv.developerMode == false -> TvReadiness.DevModeOff
        // A TV está com outro IP de desenvolvedor gravado, diferente do celular.
        tv.developerIp != null && phoneIp != null && tv.developerIp != phoneIp ->
            TvReadiness.OtherIp(tv.developerIp)
        tv.sdbOpen -> TvReadiness.Ready
        else -> TvReadiness.NeedsRestart
    }
}
