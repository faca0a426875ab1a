/*
 * Installs, lists, removes and launches apps on a TV through one Sdb connection. The connection is
 * opened on first use and shared by every public operation through the sdb wrapper, which drops it
 * on IOException so the next call reconnects. install pushes an optional device profile and then
 * the signed package to a temporary path. It runs the install command while streaming progress,
 * and on a certificate complaint it uninstalls and retries once. Success depends only on the
 * "install completed" marker in the log; otherwise explain turns the log into a message for the
 * user.
 */
package net.galvirio.instalador.core

import java.io.IOException

/**
 * Instalação de apps numa TV com SDB ativo.
 *
 * A conexão é aberta sob demanda e descartada quando uma operação falha com
 * IOException; a próxima operação conecta de novo.
 */
class TvInstaller(private val host: String, private val port: Int = Sdb.PORT) : AutoCloseable {
    /**
     * Null means the next sdb call connects first; only close, which also runs on an IOException
     * inside sdb, sets it back to null.
     */
    private var conn: Sdb? = null

    private fun <T> sdb(block: (Sdb) -> T): T {
        val c = conn ?: connectWithRetry().also { conn = it }
        return try {
            block(c)
        } catch (e: IOException) {
            // Closing before rethrowing discards a connection that may be broken, so the next
            // operation opens a fresh one instead of reusing it.
            close()
            throw e
        }
    }

    /**
     * The sleep also runs after the fourth failure, so a TV that never answers costs about 7 s of
     * waiting (0.7+1.4+2.1+2.8) before the IOException that wraps the last error.
     */
    private fun connectWithRetry(): Sdb {
        var last: Exception? = null
        // ~0,7/1,4/2,1/2,8 s de espera entre as tentativas
        repeat(4) { attempt ->
            try {
                return Sdb.connect(host, port)
            } catch (e: Exception) {
                last = e
                Thread.sleep(700L * (attempt + 1))
            }
        }
        throw IOException(
            "não consegui conectar na TV $host (${last?.message}). " +
                "Confira o Developer mode e o IP do celular na TV.", last
        )
    }

    override fun close() {
        conn?.close()
        conn = null
    }

    val banner: String get() = sdb { it.banner }

    /** DUID do aparelho, lido com "0 getduid". */
    fun duid(): String =
        sdb { c ->
            val out = c.shell("0 getduid").trim()
            // Skips any other text the shell prints and keeps the first trimmed line of ten or
            // more uppercase letters or digits.
            out.lines().map { it.trim() }
                .firstOrNull { it.matches(Regex("[A-Z0-9]{10,}")) }
                ?: throw IOException("a TV não informou o DUID (resposta: ${out.take(120)})")
        }

    /** app_tizen_id das apps instaladas. */
    fun installedApps(): List<String> =
        sdb { c ->
            Regex("app_tizen_id\\s*=([^-\\s]+)")
                .findAll(c.shell("0 vd_applist"))
                .map { it.groupValues[1] }
                .toList()
        }

    fun uninstall(appId: String): String = sdb { it.shell("0 vd_appuninstall $appId") }

    /**
     * Instala o pacote assinado. [deviceProfileXml], se contiver um perfil,
     * é enviado antes para a TV (falhas nesse envio são ignoradas).
     * Devolve o log final da instalação.
     */
    fun install(
        signedWgt: ByteArray,
        appId: String,
        deviceProfileXml: ByteArray?,
        onStatus: (String) -> Unit = {},
    ): String = sdb { c ->
        if (deviceProfileXml != null &&
            String(deviceProfileXml, Charsets.UTF_8).contains("<Profile")
        ) {
            onStatus("Liberando a instalação na TV…")
            runCatching { c.push(deviceProfileXml, "/home/developer/device-profile.xml") }
        }
        // Keeps only the part of appId before the first dot, so "abc.App" becomes TMP_DIR/abc.wgt,
        // and an id without a dot is used whole.
        val remote = "${Sdb.TMP_DIR}/${appId.substringBefore('.')}.wgt"
        onStatus("Enviando o app para a TV…")
        // Integer division rounds down, so 512 of 2048 bytes reports 25%.
        c.push(signedWgt, remote) { sent, total ->
            onStatus("Enviando o app para a TV… ${sent * 100L / total}%")
        }

        var log = runInstall(c, appId, remote, onStatus)

        // Já existe uma versão com outro certificado na TV: desinstala e
        // reinstala com o nosso.
        if (INSTALLED !in log && certRefused(log)) {
            onStatus("Removendo a versão antiga do app…")
            // The retry runs at most once; if the uninstall output lacks the marker, the user must
            // remove the app by hand on the TV.
            if (UNINSTALLED in c.shell("0 vd_appuninstall $appId")) {
                log = runInstall(c, appId, remote, onStatus)
            } else {
                throw IOException(
                    "A TV já tem uma versão do app com outro certificado e não deixa " +
                        "apagar pela rede. Na TV, abra a lista de apps, segure o app, " +
                        "escolha Remover e tente de novo."
                )
            }
        }
        // Applies to the first log or the retried one, whichever ran last.
        if (INSTALLED !in log) throw IOException(explain(log))
        log
    }

    private fun runInstall(c: Sdb, appId: String, remote: String, onStatus: (String) -> Unit): String {
        onStatus("Instalando…")
        val sb = StringBuilder()
        // Each chunk is scanned on its own, so a progress marker split across two chunks is not
        // reported, though it still lands in the log.
        c.shell("0 vd_appinstall $appId $remote") { chunk ->
            sb.append(chunk)
            // pega a última porcentagem "installing[N]" vista no trecho
            Regex("installing\\[(\\d+)]").findAll(chunk).lastOrNull()?.let {
                onStatus("Instalando… ${it.groupValues[1]}%")
            }
        }
        return sb.toString()
    }

    private fun certRefused(out: String): Boolean {
        val l = out.lowercase()
        // A broad, case-insensitive match: any log that mentions one of these words, such as
        // "Author", triggers the uninstall and retry.
        return "certificate" in l || "signature" in l || "author" in l
    }

    /** Abre o app e devolve a resposta bruta da TV. */
    fun launch(appId: String): String = sdb { it.shell("0 was_execute $appId") }

    private fun explain(out: String): String {
        val l = out.lowercase()
        // The first matching branch wins, so a log with both "invalid signature" and "check
        // certificate error" gets the generic certificate message.
        return when {
            "certificate not match" in l || ("signature" in l && "invalid" in l) ->
                "A TV recusou o certificado. Se já existe uma versão do app " +
                    "instalada por outro computador ou celular, desinstale e tente de novo."
            // Matches "[118, -4]" with or without spaces around the numbers.
            Regex("""\[\s*118\s*,\s*-4\s*]""").containsMatchIn(out) ||
                "operation not allowed" in l ->
                "A TV recusou o pacote (erro 118). Esta TV pode ter um sistema mais " +
                    "antigo que o app pede. Fale com o suporte."
            "check certificate error" in l -> {
                // The pattern is case-sensitive while the branch test is not, so a differently
                // cased message yields an empty profile text.
                val profile = Regex("""Check certificate error\s*:\s*:?([^:\r\n]+)""")
                    .find(out)?.groupValues?.get(1).orEmpty()
                "A TV recusou o certificado: $profile"
            }
            else -> "A instalação falhou: ${out.lines().lastOrNull { it.isNotBlank() } ?: ""}"
        }
    }

    /**
     * Both markers are searched as case-sensitive substrings of the raw shell output.
     */
    private companion object {
        const val INSTALLED = "install completed"
        const val UNINSTALLED = "uninstall completed"
    }
}
