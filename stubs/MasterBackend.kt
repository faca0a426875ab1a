// Replacement for the master backend (the maker's server, which can't be had here): the five routes
// that MasterApi calls, kept in memory. The apps come from stubs/apps/; each is signed for the TV's
// DUID with the project's own code (Csr, SamsungCa, WgtSigner) against the Samsung CA stand-in, which
// it starts and points the system property samsungca.url at.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.galvirio.instalador.core.Csr
import net.galvirio.instalador.core.SamsungCa
import net.galvirio.instalador.core.SamsungLogin
import net.galvirio.instalador.core.SigningIdentity
import net.galvirio.instalador.core.WgtSigner
import org.json.JSONArray
import org.json.JSONObject

class MasterBackend(port: Int = 0, caPort: Int = 0, private val apps: File = File("stubs/apps")) : AutoCloseable {
    private class Reseller(var code: String, val nome: String, val email: String) {
        val installs = mutableListOf<JSONObject>()
    }

    private class App(val id: String, val title: String, val dir: File)

    private val authors = HashMap<String, SigningIdentity>() // por e-mail: a mesma revenda assina sempre com o mesmo autor
    private val caFailed = HashMap<String, Boolean>() // por e-mail: a última assinatura falhou na CA
    private val resellers = LinkedHashMap<String, Reseller>() // por token
    private val ca = SamsungCaStandIn(caPort).also { System.setProperty("samsungca.url", it.url) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/tv/samsung/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                ex.json(500, JSONObject().put("error", e.toString()))
            }
        }
        server.start()
    }

    private fun route(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val bearer = ex.requestHeaders.getFirst("authorization").orEmpty().removePrefix("Bearer ")
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /tv/samsung/status" -> ex.json(200, JSONObject().put("apps", JSONArray(catalog().map {
                JSONObject().put("id", it.id).put("title", it.title)
            })))
            "POST /tv/samsung/assinar" -> sign(ex, JSONObject(body))
            "POST /tv/samsung/revenda/codigo" -> {
                val b = JSONObject(body)
                if (login(b) == null) return ex.json(401, error("faça o login na conta Samsung"))
                val token = UUID.randomUUID().toString()
                val r = Reseller(newCode(), b.optString("nome"), b.optString("email"))
                resellers[token] = r
                ex.json(200, JSONObject().put("code", r.code).put("nome", r.nome).put("token", token))
            }
            "GET /tv/samsung/revenda" -> {
                val r = resellers[bearer] ?: return ex.json(401, error("código de revenda inválido"))
                val today = LocalDate.now().toString()
                ex.json(200, JSONObject().put("code", r.code).put("nome", r.nome).put("email", r.email)
                    .put("conta_ok", caFailed[r.email] != true)
                    .put("hoje", JSONObject().put("ok", r.installs.count { it.getBoolean("ok") && it.getString("em").startsWith(today) }))
                    .put("instalacoes", JSONArray(r.installs)))
            }
            "POST /tv/samsung/revenda/trocar" -> {
                val r = resellers[bearer] ?: return ex.json(401, error("código de revenda inválido"))
                r.code = newCode()
                ex.json(200, JSONObject().put("code", r.code))
            }
            else -> ex.json(404, error("rota desconhecida"))
        }
    }

    private fun sign(ex: HttpExchange, b: JSONObject) {
        val login = login(b) ?: return ex.json(401, error("faça o login na conta Samsung"))
        val app = catalog().find { it.id == b.optString("app") } ?: return ex.json(404, error("app desconhecido"))
        val duid = b.optString("duid")
        val wgt = try {
            val author = authors[login.email] ?: Csr.newKeyPair().let { keys ->
                SigningIdentity(keys.private, SamsungCa.author(login, Csr.pem(Csr.author(keys, login.email))), SamsungCa.authorCa())
            }.also { authors[login.email] = it }
            val keys = Csr.newKeyPair()
            val cert = SamsungCa.distributor(login, Csr.pem(Csr.distributor(keys, login.email, listOf(duid)))).certificate
            WgtSigner.sign(WgtSigner.readEntries(zip(app.dir)), author, SigningIdentity(keys.private, cert, SamsungCa.distributorCa()))
        } catch (e: IOException) {
            record(login.email, app.id, duid, e.message)
            return ex.json(502, error(e.message.orEmpty()))
        }
        record(login.email, app.id, duid, null)
        ex.responseHeaders.set("x-app-id", app.id)
        ex.reply(200, wgt, "application/widget")
    }

    private fun record(email: String, app: String, duid: String, erro: String?) {
        caFailed[email] = erro != null
        resellers.values.lastOrNull { it.email == email }?.installs?.add(
            JSONObject().put("app", app).put("tv", duid).put("ok", erro == null).put("erro", erro ?: JSONObject.NULL)
                .put("em", LocalDateTime.now().withNano(0).toString()),
        )
    }

    private fun login(b: JSONObject) = SamsungLogin(b.optString("access_token"), b.optString("user_id"), b.optString("email"))
        .takeIf { it.accessToken.isNotBlank() && it.userId.isNotBlank() }

    private fun catalog() = apps.listFiles().orEmpty().sorted().mapNotNull { dir ->
        val xml = File(dir, "config.xml").takeIf { it.isFile }?.readText() ?: return@mapNotNull null
        val id = Regex("<tizen:application[^>]*\\bid=\"([^\"]+)\"").find(xml)?.groupValues?.get(1) ?: return@mapNotNull null
        App(id, Regex("<name>([^<]*)</name>").find(xml)?.groupValues?.get(1) ?: id, dir)
    }

    private fun zip(dir: File): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            dir.walkTopDown().filter { it.isFile }.forEach {
                z.putNextEntry(ZipEntry(it.relativeTo(dir).invariantSeparatorsPath))
                z.write(it.readBytes())
                z.closeEntry()
            }
        }
    }.toByteArray()

    private fun newCode() = UUID.randomUUID().toString().take(6).uppercase()

    private fun error(msg: String) = JSONObject().put("error", msg)

    private fun HttpExchange.json(code: Int, o: JSONObject) = reply(code, o.toString().toByteArray())

    override fun close() {
        server.stop(0)
        ca.close()
    }
}

/** Starts the backend and the Samsung CA stand-in on loopback: args = backend port, CA port. */
fun main(args: Array<String>) {
    val backend = MasterBackend(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 8081)
    println("master backend (replacement): ${backend.url}\nSamsung CA (stand-in): ${System.getProperty("samsungca.url")}")
}
