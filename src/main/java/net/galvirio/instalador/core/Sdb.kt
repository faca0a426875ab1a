/*
 * Speaks the SDB packet protocol to a TV over one TCP socket: `connect` opens the socket and runs
 * the CNXN handshake, then `shell` and `push` each open their own logical stream with OPEN and
 * read until the device closes it. Every packet goes out through `send` and comes in through
 * `read`. `readFor` filters incoming packets by local stream id. Calls are meant to be made one
 * after another, since packets meant for other streams are read and discarded.
 */
package net.galvirio.instalador.core

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Cliente do protocolo SDB sobre TCP: abre serviços `shell:` e `sync:` na TV.
 */
class Sdb private constructor(private val socket: Socket) : AutoCloseable {

    private val input = DataInputStream(socket.getInputStream().buffered())
    private val output = socket.getOutputStream()
    /**
     * Pre-incremented in `open`, so the first stream gets id 1; each later stream gets the next
     * id.
     */
    private var nextLocalId = 0

    /** banner recebido no CNXN. */
    var banner: String = ""
        private set

    /** pedaço máximo de um WRTE, negociado no CNXN. */
    private var maxData = 4 * 1024

    /** leitura de um pacote do bridge. */
    class Packet(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private fun handshake() {
        send(CNXN, VERSION, MAX_PAYLOAD, "host::\u0000".toByteArray())
        while (true) {
            val p = read()
            if (p.cmd != CNXN) continue // só o CNXN de resposta interessa
            banner = String(p.data).trimEnd('\u0000')
            // Clamps the device's advertised payload size: an arg1 of 1 MiB becomes 256 KiB, and 0
            // becomes 4 KiB.
            maxData = p.arg1.coerceIn(4 * 1024, MAX_PAYLOAD)
            return
        }
    }

    private fun send(cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) {
        // Checksum is the sum of the unsigned byte values, so bytes 0xff and 0x01 give 256.
        val checksum = data.fold(0L) { acc, b -> acc + (b.toInt() and 0xff) }.toInt()
        val head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        // Writes a 24-byte header of six little-endian ints: command, two arguments, payload
        // length, checksum, and the bitwise complement of the command.
        head.putInt(cmd).putInt(a0).putInt(a1)
            .putInt(data.size).putInt(checksum).putInt(cmd.inv())
        // um lock no próprio fluxo mantém cabeçalho e payload inteiriços.
        synchronized(output) {
            output.write(head.array())
            if (data.isNotEmpty()) output.write(data)
            output.flush()
        }
    }

    private fun read(): Packet {
        val head = ByteArray(24)
        input.readFully(head)
        val buf = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = buf.getInt(0)
        val len = buf.getInt(12)
        // Only the length field is checked; anything outside 0 to 16 MiB aborts the connection
        // before the payload is allocated.
        if (len < 0 || len > 16 * 1024 * 1024) throw IOException("pacote sdb inválido (${name(cmd)}, $len bytes)")
        val data = ByteArray(len)
        input.readFully(data)
        return Packet(cmd, buf.getInt(4), buf.getInt(8), data)
    }

    /** lê até o próximo pacote endereçado a [localId]. */
    private fun readFor(localId: Int): Packet {
        while (true) {
            val p = read()
            // Device packets carry our local id in arg1; packets for any other stream, including
            // their CLSE, are dropped here.
            if (p.arg1 == localId) return p
        }
    }

    private class Stream(val localId: Int, val remoteId: Int)

    private fun open(service: String): Stream {
        val st = Stream(++nextLocalId, 0)
        send(OPEN, st.localId, 0, "$service\u0000".toByteArray())
        val p = readFor(st.localId)
        if (p.cmd != OKAY) throw IOException("a TV recusou \"$service\" (${name(p.cmd)})")
        /**
         * The device's stream id comes back in the OKAY's arg0 and is used as arg1 in every later
         * packet on this stream.
         */
        return Stream(st.localId, p.arg0)
    }

    private fun write(st: Stream, data: ByteArray) {
        send(WRTE, st.localId, st.remoteId, data)
        while (true) {
            val p = readFor(st.localId)
            when (p.cmd) {
                OKAY -> return
                CLSE -> throw IOException("a TV fechou a transferência")
                // Device data arriving while we wait for our OKAY is acknowledged so the device
                // does not stall; other commands are ignored.
                WRTE -> send(OKAY, st.localId, st.remoteId)
            }
        }
    }

    /** roda um comando shell na TV, devolve a saída. Confirma cada pedaço. */
    fun shell(command: String, onOutput: ((String) -> Unit)? = null): String {
        val st = open("shell:$command")
        val out = StringBuilder()
        while (true) {
            val p = readFor(st.localId)
            when (p.cmd) {
                WRTE -> {
                    val s = String(p.data)
                    out.append(s)
                    onOutput?.invoke(s)
                    send(OKAY, st.localId, st.remoteId)
                }
                // The stream ends only when the device sends CLSE, and our own CLSE answers it
                // afterwards.
                CLSE -> break
            }
        }
        send(CLSE, st.localId, st.remoteId)
        return out.toString()
    }

    /**
     * envia [bytes] para [remotePath] via `sync:` (protocolo do `adb push`).
     * [mode] octal no destino; mtime = agora.
     */
    fun push(bytes: ByteArray, remotePath: String, mode: Int = 420, onProgress: ((Int, Int) -> Unit)? = null) {
        val st = open("sync:")
        // header do SEND: mode somado à máscara de arquivo regular.
        val target = "$remotePath,${32768 or mode}".toByteArray()
        write(st, pushReq("SEND", target.size) + target)

        // pedaços menores que o máximo: cada DATA leva o próprio cabeçalho de 8 bytes.
        val chunk = minOf(64 * 1024, maxData - 8)
        var sent = 0
        while (sent < bytes.size) {
            val n = minOf(chunk, bytes.size - sent)
            val req = ByteArrayOutputStream(8 + n).apply {
                write(pushReq("DATA", n))
                write(bytes, sent, n)
            }.toByteArray()
            write(st, req)
            sent += n
            onProgress?.invoke(sent, bytes.size)
        }
        // DONE's size field carries the modification time in Unix seconds.
        write(st, pushReq("DONE", (System.currentTimeMillis() / 1000).toInt()))

        // resposta final do sync: status de 4 bytes no início do WRTE.
        val reply = readFor(st.localId)
        // Only a WRTE reply is acknowledged; a CLSE reply leaves status empty, so the push fails
        // below.
        if (reply.cmd == WRTE) send(OKAY, st.localId, st.remoteId)
        val status = if (reply.data.size >= 4) String(reply.data, 0, 4, Charsets.ISO_8859_1) else ""

        // QUIT and CLSE are sent without waiting for any answer.
        send(WRTE, st.localId, st.remoteId, pushReq("QUIT", 0))
        send(CLSE, st.localId, st.remoteId)

        if (status != "OKAY") {
            // A failure reply has its text after the 4-byte id and 4-byte length, which is why it
            // is read from offset 8.
            val msg = if (reply.data.size > 8) String(reply.data, 8, reply.data.size - 8) else name(reply.cmd)
            throw IOException("a TV não aceitou o arquivo: $msg")
        }
    }

    override fun close() {
        try {
            // Errors from closing are swallowed, so close can be called more than once, including
            // after a failed handshake.
            socket.close()
        } catch (e: Exception) {
        }
    }

    companion object {
        const val PORT = 26101
        const val TMP_DIR = "/home/owner/share/tmp/sdk_tools/tmp"

        const val CNXN = 0x4e584e43 // "CNXN"
        const val OPEN = 0x4e45504f // "OPEN"
        const val OKAY = 0x59414b4f // "OKAY"
        const val CLSE = 0x45534c43 // "CLSE"
        const val WRTE = 0x45545257 // "WRTE"

        private const val VERSION = 0x02000000
        private const val MAX_PAYLOAD = 256 * 1024

        fun connect(host: String, port: Int = PORT, timeoutMs: Int = 5_000): Sdb {
            val s = Socket()
            s.connect(InetSocketAddress(host, port), timeoutMs)
            // A silent device makes any read throw a socket timeout after three minutes instead of
            // blocking forever.
            s.soTimeout = 180_000
            s.tcpNoDelay = true
            val sdb = Sdb(s)
            return try {
                sdb.handshake()
                sdb
            } catch (e: Exception) {
                // A failed handshake closes the socket before the exception is rethrown, so a
                // half-open Sdb is never returned.
                sdb.close()
                throw e
            }
        }

        /**
         * Turns a command back into its four ASCII characters, low byte first, for use in error
         * messages.
         */
        fun name(cmd: Int): String =
            String(
                byteArrayOf(cmd.toByte(), (cmd shr 8).toByte(), (cmd shr 16).toByte(), (cmd ushr 24).toByte()),
                Charsets.ISO_8859_1
            )

        /** cabeçalho fixo de um pacote de `sync:`. */
        private fun pushReq(id: String, size: Int): ByteArray =
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(id.toByteArray(Charsets.ISO_8859_1)).putInt(size).array()
    }
}
