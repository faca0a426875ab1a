// Stand-in for the Samsung sign-in (a sign-in service: plain, not rebuilt). Given an e-mail, it plays
// the browser after a successful login: it POSTs the callback form to the app's
// http://localhost:SamsungCa.CALLBACK_PORT/signin/callback, with a fresh access token and user id.
package stubs

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import net.galvirio.instalador.core.SamsungCa

object SamsungSignIn {
    /** Sends the callback; returns the app's answer page. */
    fun callback(email: String): String {
        val code = """{"access_token":"${UUID.randomUUID()}","userId":"${UUID.randomUUID().toString().take(10)}",""" +
            """"inputEmailID":"$email"}"""
        val conn = URL("http://localhost:${SamsungCa.CALLBACK_PORT}/signin/callback").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("content-type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write(("code=" + URLEncoder.encode(code, "UTF-8")).toByteArray()) }
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}

fun main(args: Array<String>) = println(SamsungSignIn.callback(args.getOrElse(0) { "revenda@example.com" }))
