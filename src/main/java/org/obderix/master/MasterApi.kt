/*
 * Wraps a JSON-over-HTTP backend whose base URL is fixed at construction. Each public call builds
 * a connection through open, or through json, which also sets a bearer header when one is given
 * and writes a JSON body. It then hands the connection to read, which returns the body bytes or
 * throws. Login credentials travel in request bodies via loginJson, while the reseller panel calls
 * authenticate with a bearer token. A 401 surfaces as Unauthorized and other non-2xx statuses as
 * plain IOException; every call blocks on network I/O.
 */
package org.obderix.master

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import net.galvirio.instalador.core.SamsungLogin
import net.galvirio.instalador.core.SignedWgt
import org.json.JSONArray
import org.json.JSONObject

/** Chamadas ao backend do master. */
class MasterApi(private val base: String) {

    /**
     * Subclass of IOException, so a catch of IOException also catches it; read throws it only for
     * status 401.
     */
    class Unauthorized(msg: String) : IOException(msg)

    data class AppInfo(val id: String, val title: String)

    /** Assinatura sem código de revenda: app + duid escolhidos pelo chamador. */
    fun signDirect(login: SamsungLogin, app: String, duid: String): SignedWgt {
        val body = loginJson(login).put("app", app).put("duid", duid)
        val con = json("POST", "/tv/samsung/assinar", body)
        val bytes = read(con)
        /**
         * The app id comes from the x-app-id response header, not the body; a missing header fails
         * with IOException even after a 2xx reply.
         */
        return SignedWgt(con.getHeaderField("x-app-id") ?: throw IOException("resposta sem x-app-id"), bytes)
    }

    class NewCode(val code: String, val nome: String, val token: String)
    class CodeInfo(val code: String, val nome: String, val email: String,
                   val contaOk: Boolean, val hojeOk: Int, val instalacoes: List<Install>)
    class Install(val app: String, val tv: String, val ok: Boolean, val erro: String?, val em: String)

    /** Cria um código de revenda pro master. */
    fun myCode(login: SamsungLogin, name: String): NewCode {
        val body = loginJson(login).put("nome", name)
        /**
         * The reply must hold code, nome and token; getString throws JSONException if any is
         * absent.
         */
        val json = JSONObject(String(read(json("POST", "/tv/samsung/revenda/codigo", body)), Charsets.UTF_8))
        return NewCode(json.getString("code"), json.getString("nome"), json.getString("token"))
    }

    /** Informações do código (conta, instalações). */
    fun codeInfo(token: String): CodeInfo {
        val con = open("GET", "/tv/samsung/revenda")
        // Set by hand because this GET sends no body and so does not go through json.
        con.setRequestProperty("authorization", "Bearer $token")
        val json = JSONObject(String(read(con), Charsets.UTF_8))
        // A missing instalacoes array yields an empty list instead of an error.
        val arr = json.optJSONArray("instalacoes") ?: JSONArray()
        // conta_ok defaults to true when absent, and hojeOk is 0 when hoje or its ok field is
        // missing.
        return CodeInfo(
            code = json.getString("code"),
            nome = json.getString("nome"),
            email = json.optString("email"),
            contaOk = json.optBoolean("conta_ok", true),
            hojeOk = json.optJSONObject("hoje")?.optInt("ok") ?: 0,
            instalacoes = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // erro becomes null when missing, blank or the literal text "null", which
                // optString returns for a JSON null.
                Install(o.getString("app"), o.optString("tv"), o.optBoolean("ok"),
                    o.optString("erro").takeIf { it.isNotBlank() && it != "null" }, o.optString("em"))
            }
        )
    }

    /** Gera um código novo. Devolve o novo code. */
    fun newCode(token: String): String {
        // Posts an empty JSON object with the bearer token; only the code field of the reply is
        // read.
        val json = JSONObject(
            String(read(json("POST", "/tv/samsung/revenda/trocar", JSONObject(), token)), Charsets.UTF_8)
        )
        return json.getString("code")
    }

    /** Apps (id, título) listados pelo servidor. */
    fun apps(): List<AppInfo> {
        val body = String(read(open("GET", "/tv/samsung/status")), Charsets.UTF_8)
        // A missing apps array gives an empty list; each entry must carry id and title or
        // getString throws.
        val arr = JSONObject(body).optJSONArray("apps") ?: JSONArray()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            AppInfo(o.getString("id"), o.getString("title"))
        }
    }

    private fun loginJson(l: SamsungLogin) = JSONObject()
        .put("access_token", l.accessToken)
        .put("user_id", l.userId)
        .put("email", l.email)

    /**
     * The path is appended to base unchanged, so base needs no trailing slash. Timeouts are in
     * milliseconds: 15 s to connect, 120 s to read.
     */
    private fun open(method: String, path: String): HttpURLConnection =
        (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 120000
        }

    private fun json(method: String, path: String, body: JSONObject, bearer: String? = null): HttpURLConnection =
        open(method, path).apply {
            setRequestProperty("content-type", "application/json")
            if (bearer != null) setRequestProperty("authorization", "Bearer $bearer")
            doOutput = true
            // Writing the body sends the request, so headers must be set before this line;
            // Kotlin's toByteArray encodes as UTF-8.
            outputStream.use { it.write(body.toString().toByteArray()) }
        }

    private fun read(c: HttpURLConnection): ByteArray {
        val ok = c.responseCode in 200..299
        // errorStream can be null when the reply has no body, in which case bytes is empty.
        val bytes = (if (ok) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        if (!ok) {
            // The message is the error field of a JSON body; a non-JSON body or a blank field
            // falls back to a generic text.
            val msg = runCatching { JSONObject(String(bytes)).optString("error") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
            // For example, 401 with {"error":"expirado"} throws Unauthorized("expirado"), while
            // 500 with an empty body throws IOException("servidor respondeu 500").
            if (c.responseCode == 401) throw Unauthorized(msg ?: "não autorizado")
            throw IOException(msg ?: "servidor respondeu ${c.responseCode}")
        }
        return bytes
    }
}
