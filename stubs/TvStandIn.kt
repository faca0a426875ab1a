// Stand-in for a Samsung TV (a device: a plain stand-in, not rebuilt). Bound to one loopback
// address, it answers GET /api/v2/ on TvScan.API_PORT from its options and, while developer mode is
// on and the TV has been restarted, speaks SDB on Sdb.PORT: the shell commands that TvInstaller
// sends and sync: pushes.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import net.galvirio.instalador.core.Sdb
import net.galvirio.instalador.core.TvScan

class TvStandIn(
    val ip: String,
    val duid: String = "7GCFNXJXAQEN4",
    val name: String = "Samsung Q6 Series (55)",
    val model: String = "18_KANTM2_QTV",
    /** false = developer mode off. */
    val developerMode: Boolean = true,
    /** The Host PC IP set in developer mode. */
    val hostIp: String? = null,
    /** false = developer mode on, but the TV not restarted yet (SDB closed). */
    val restarted: Boolean = true,
) : AutoCloseable {
    /** Pushed files by path, and installed apps: id → author certificate. */
    val files = ConcurrentHashMap<String, ByteArray>()
    val installed = ConcurrentHashMap<String, String>()

    private val http = HttpServer.create(InetSocketAddress(ip, TvScan.API_PORT), 0)
    private val sdb = if (developerMode && restarted) ServerSocket(Sdb.PORT, 50, InetAddress.getByName(ip)) else null

    init {
        val dev = if (developerMode) "1" else "0"
        val info = """{"device":{"OS":"Tizen","developerIP":"${hostIp ?: "0.0.0.0"}","developerMode":"$dev",""" +
            """"model":"$model","modelName":"QN55Q6FNAFXZA","name":"[TV] $name","type":"Samsung SmartTV","ip":"$ip"},""" +
            """"name":"[TV] $name","type":"Samsung SmartTV","version":"2.0.25"}"""
        http.createContext("/api/v2/") { it.reply(200, info.toByteArray()) }
        http.start()
        sdb?.let { server ->
            thread(isDaemon = true, name = "tv-sdb-$ip") {
                while (!server.isClosed) runCatching { server.accept() }.onSuccess { s -> thread(isDaemon = true) { runCatching { serve(s) } } }
            }
        }
    }

    private fun serve(s: Socket) = s.use {
        val input = DataInputStream(s.getInputStream().buffered())
        val out = s.getOutputStream()
        fun send(cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) {
            val head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).putInt(a0).putInt(a1)
                .putInt(data.size).putInt(data.sumOf { it.toInt() and 0xff }).putInt(cmd.inv())
            out.write(head.array() + data)
            out.flush()
        }
        fun read(): Sdb.Packet {
            val head = ByteBuffer.wrap(ByteArray(24).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            return Sdb.Packet(head.getInt(0), head.getInt(4), head.getInt(8), ByteArray(head.getInt(12)).also(input::readFully))
        }
        var nextId = 0
        val sync = ByteArrayOutputStream()
        while (true) {
            val p = read()
            when (p.cmd) {
                Sdb.CNXN -> send(Sdb.CNXN, 0x02000000, 256 * 1024, "device::ro.product.model=$model;\u0000".toByteArray())
                Sdb.OPEN -> {
                    val service = String(p.data).trimEnd('\u0000')
                    val id = ++nextId
                    send(Sdb.OKAY, id, p.arg0)
                    sync.reset()
                    if (service.startsWith("shell:")) {
                        for (chunk in shell(service.removePrefix("shell:").split(' '))) {
                            send(Sdb.WRTE, id, p.arg0, chunk.toByteArray())
                            while (read().cmd != Sdb.OKAY) continue
                        }
                        send(Sdb.CLSE, id, p.arg0)
                    }
                }
                Sdb.WRTE -> {
                    send(Sdb.OKAY, p.arg1, p.arg0)
                    sync.write(p.data)
                    syncStep(sync)?.let { send(Sdb.WRTE, p.arg1, p.arg0, it) }
                }
            }
        }
    }

    private var target: String? = null
    private val data = ByteArrayOutputStream()

    /** Handles the whole sync requests in [buf] (a partial one waits for more); the status after DONE, if any. */
    private fun syncStep(buf: ByteArrayOutputStream): ByteArray? {
        var bytes = buf.toByteArray()
        var status: ByteArray? = null
        while (bytes.size >= 8) {
            val id = String(bytes, 0, 4, Charsets.ISO_8859_1)
            val size = ByteBuffer.wrap(bytes, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            // In the adb-style sync protocol that SDB follows, DONE's length field carries the
            // pushed file's modification time, and SEND's body is "path,mode". This stub ignores
            // that time and drops the mode after the last comma, so it keeps neither.
            val body = if (id == "SEND" || id == "DATA") size else 0
            if (bytes.size < 8 + body) break
            when (id) {
                "SEND" -> { target = String(bytes, 8, size).substringBeforeLast(','); data.reset() }
                "DATA" -> data.write(bytes, 8, size)
                "DONE" -> status = target?.takeIf { it.startsWith("/") }?.let { files[it] = data.toByteArray(); "OKAY".toByteArray() + ByteArray(4) }
                    ?: fail("no SEND with an absolute path before DONE")
                "QUIT" -> target = null
                else -> status = fail("unknown sync request $id")
            }
            bytes = bytes.copyOfRange(8 + body, bytes.size)
        }
        buf.reset()
        buf.write(bytes)
        return status
    }

    private fun fail(msg: String) =
        "FAIL".toByteArray() + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(msg.length).array() + msg.toByteArray()

    /** Output chunks of a `shell:` command, as the TV sends them. */
    private fun shell(cmd: List<String>): List<String> = when (cmd.getOrNull(1)) {
        "getduid" -> listOf("$duid\n")
        "vd_applist" -> installed.keys.map { "app_tizen_id=$it\n" }
        "vd_appinstall" -> install(cmd[2], cmd.getOrElse(3) { "" })
        "vd_appuninstall" -> listOf(if (installed.remove(cmd[2]) != null) "uninstall completed\n" else "uninstall failed: ${cmd[2]} is not installed\n")
        "was_execute" -> listOf(if (installed.containsKey(cmd[2])) "result: launched\n" else "result: failed, ${cmd[2]} is not installed\n")
        else -> listOf("command not found: ${cmd.joinToString(" ")}\n")
    }

    private fun install(appId: String, path: String): List<String> {
        val pkg = files[path] ?: return listOf("install failed: no package at $path\n")
        val xml = HashMap<String, String>()
        ZipInputStream(pkg.inputStream()).use { z ->
            generateSequence { z.nextEntry }.forEach { xml[it.name] = z.readBytes().toString(Charsets.UTF_8) }
        }
        fun certs(name: String) = Regex("<X509Certificate>([^<]+)</X509Certificate>").findAll(xml[name].orEmpty())
            .map { it.groupValues[1].replace(Regex("\\s"), "") }.toList()
        val distributor = certs("signature1.xml").firstOrNull()?.let {
            CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(it).inputStream()) as X509Certificate
        }
        val names = distributor?.subjectAlternativeNames.orEmpty().map { it[1].toString() }
        val author = certs("author-signature.xml").firstOrNull()
        // A real Tizen TV verifies the package's signature files before it installs. This stub
        // verifies no signature or certificate chain. It only checks that the distributor
        // certificate's subjectAltName lists this DUID, and that the author certificate matches
        // the one stored for an already installed app with the same id.
        val error = when {
            "URN:tizen:deviceid=$duid" !in names -> "the distributor certificate is not for this device"
            author == null -> "the package has no author signature"
            installed[appId]?.let { it != author } == true -> "the author certificate differs from the installed app"
            else -> null
        }
        if (error != null) return listOf("start process (install)\n", "Check certificate error : :$error\n", "install failed\n")
        installed[appId] = author!!
        return listOf("start process (install)\n") + listOf(25, 50, 75, 100).map { "installing[$it]\n" } + "install completed\n"
    }

    override fun close() {
        http.stop(0)
        sdb?.close()
    }
}

/** `--ip 127.0.0.7 [--name N] [--model M] [--duid D] [--dev on|off|norestart] [--host-ip IP]` */
fun main(args: Array<String>) {
    val o = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val tv = TvStandIn(
        ip = o["ip"] ?: "127.0.0.7", duid = o["duid"] ?: "7GCFNXJXAQEN4",
        name = o["name"] ?: "Samsung Q6 Series (55)", model = o["model"] ?: "18_KANTM2_QTV",
        developerMode = o["dev"] != "off", hostIp = o["host-ip"], restarted = o["dev"] != "norestart",
    )
    println("Samsung TV (stand-in) at ${tv.ip}: developer mode ${o["dev"] ?: "on"}, Host PC IP ${tv.hostIp}, DUID ${tv.duid}")
}
