/*
 * Builds a single scrolling screen in code and connects it to three collaborators: a TvWatcher
 * whose state arrives as TvView snapshots through onChange, a MasterApi client for the app
 * catalog, signing and reseller codes, and a MasterStore holding the login, last TV IP, name,
 * server and code token. Network calls run on new daemon threads from background, and every view
 * change is posted back with runOnUiThread. An install pauses the watcher until it ends. A
 * MasterApi.Unauthorized answer clears whichever stored login or code token the server refused.
 */
package org.obderix.master

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread
import net.galvirio.instalador.core.SamsungCa
import net.galvirio.instalador.core.TvView
import net.galvirio.instalador.core.TvWatcher
import net.galvirio.instalador.core.installOnTv

/** A tela do master: acha e confere a TV, faz o login Samsung, instala apps e mostra o código de revenda. */
class MainActivity : Activity() {
    private lateinit var store: MasterStore
    private lateinit var api: MasterApi
    /**
     * Readable from outside but assigned only in onCreate; being lateinit, reading it before
     * onCreate throws.
     */
    lateinit var watcher: TvWatcher
        private set

    private lateinit var root: LinearLayout
    private lateinit var tvTitle: TextView
    private lateinit var tvName: TextView
    private lateinit var tvGuide: TextView
    private lateinit var tvHostIp: TextView
    private lateinit var tvScanning: TextView
    private lateinit var tvList: LinearLayout
    private lateinit var ipField: EditText
    private lateinit var loginText: TextView
    private lateinit var appList: RadioGroup
    private lateinit var installText: TextView
    private lateinit var nameField: EditText
    private lateinit var codeText: TextView
    private lateinit var serverField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = MasterStore(this)
        api = MasterApi(store.apiBase)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        // Each helper appends its view to root at once, so the call order here is the on-screen
        // order: title, name line, guide, host IP, scanning notice, then the TV buttons.
        tvTitle = text(20f)
        tvName = text()
        tvGuide = text()
        tvHostIp = text()
        tvScanning = text()
        // A separate container so show() can clear and refill only the TV buttons without touching
        // the rest of the layout.
        tvList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(root::addView)
        ipField = field("IP da TV (ex.: 192.168.1.20)", "")
        button("Conferir este IP") { select(ipField.text.toString()) }
        button("Procurar de novo") { watcher.scan() }

        loginText = text()
        button("Entrar com a conta Samsung") { login() }
        // Clears only the login; the code token and last TV IP stay stored.
        button("Sair") { store.login = null; showLogin() }

        text(18f).text = "Instalar um app"
        appList = RadioGroup(this).also(root::addView)
        button("Instalar") { install() }
        installText = text()

        text(18f).text = "Código de revenda"
        nameField = field("Seu nome ou da loja", store.name)
        button("Meu código") { myCode() }
        button("Trocar código") { newCode() }
        codeText = text()

        // Saving trims the text, stores it, rebuilds the API client and reloads the catalog from
        // the new server; the TV watcher is not affected.
        serverField = field("Servidor", store.apiBase)
        button("Salvar servidor") {
            store.apiBase = serverField.text.toString().trim()
            api = MasterApi(store.apiBase)
            loadApps()
        }
        setContentView(ScrollView(this).apply { addView(root) })

        // hostIp is passed as a function so the watcher reads the current Wi-Fi address whenever
        // it needs it. onChange is wrapped in runOnUiThread, so show() touches views on the main
        // thread whichever thread the watcher calls from.
        watcher = TvWatcher(hostIp = ::wifiIp, onChange = { v -> runOnUiThread { show(v) } })
        watcher.start()
        // With a stored IP the watcher checks that TV directly; when lastTvIp is null a network
        // scan runs instead.
        store.lastTvIp?.let(watcher::select) ?: watcher.scan()
        showLogin()
        loadApps()
    }

    override fun onDestroy() {
        // Stops the watcher started in onCreate before the activity goes away.
        watcher.stop()
        super.onDestroy()
    }

    /**
     * Creates the view, appends it to root and returns it so it can be kept in a field or given
     * text.
     */
    private fun text(size: Float = 15f) = TextView(this).apply { textSize = size }.also(root::addView)

    private fun field(hint: String, value: String) =
        EditText(this).apply { this.hint = hint; setText(value); isSingleLine = true }.also(root::addView)

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }.also(root::addView)

    /**
     * Every call starts a new thread with no queue, so tapping a button twice runs two requests at
     * the same time. Daemon threads do not keep the process alive.
     */
    private fun background(block: () -> Unit) = thread(isDaemon = true, name = "master-bg") { block() }

    /** IPv4 do Wi-Fi do celular, ou `null` sem Wi-Fi. */
    @Suppress("DEPRECATION")
    private fun wifiIp(): String? {
        // connectionInfo can be null, and ipAddress is 0 when there is no address; both cases give
        // null.
        val ip = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo?.ipAddress ?: 0
        // The int holds the first octet in its lowest byte. For example, 0x1401A8C0 gives
        // 192.168.1.20. ushr keeps the top byte from 0 to 255 even when the sign bit is set.
        return if (ip == 0) null else "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip ushr 24}"
    }

    private fun select(ip: String) {
        store.lastTvIp = ip.trim()
        watcher.select(ip)
    }

    /**
     * Redraws everything about the TV from one snapshot. The host IP line appears only when
     * showHostIp is set, and the scanning notice only while scanning is true.
     */
    private fun show(v: TvView) {
        tvTitle.text = v.title
        tvName.text = v.nameLine.orEmpty()
        tvGuide.text = v.guide
        tvHostIp.text = if (v.showHostIp) "IP deste celular: ${v.hostIp}" else ""
        tvScanning.text = if (v.scanning) "Procurando TVs na rede…" else ""
        // The button list is rebuilt on every change, so stale TVs disappear and buttons never
        // pile up.
        tvList.removeAllViews()
        for (tv in v.tvs) {
            tvList.addView(Button(this).apply {
                // A TV without a reported name is labelled "TV Samsung", followed by its IP.
                text = "${tv.name ?: "TV Samsung"} — ${tv.ip}"
                setOnClickListener { select(tv.ip) }
            })
        }
    }

    private fun showLogin() {
        loginText.text = store.login?.let { "Conta Samsung: ${it.email}" } ?: "Sem login na conta Samsung."
    }

    private fun login() {
        loginText.text = "Faça o login no navegador e volte para o app…"
        // The wait for the login result starts on a background thread before the browser is
        // opened. A failure only shows its message, and any earlier login stays stored.
        background {
            val r = runCatching { SamsungCa.awaitLogin() }
            runOnUiThread {
                r.onSuccess { store.login = it; showLogin() }
                    .onFailure { loginText.text = "O login falhou: ${it.message}" }
            }
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SamsungCa.LOGIN_URL)))
    }

    /**
     * On success the status line is cleared and the radio group is refilled; on failure the
     * previous list stays.
     */
    private fun loadApps() = background {
        val r = runCatching { api.apps() }
        runOnUiThread {
            r.onSuccess { apps ->
                installText.text = ""
                appList.removeAllViews()
                // Each button needs an id for checkedRadioButtonId to work. Its tag carries the
                // AppInfo that install() reads back.
                for (app in apps) appList.addView(RadioButton(this).apply { id = View.generateViewId(); text = app.title; tag = app })
            }.onFailure { installText.text = "Não consegui listar os apps: ${it.message}" }
        }
    }

    /** Mostra o erro; um 401 também apaga o que ele recusou. */
    private fun failed(e: Throwable, out: TextView, clear: () -> Unit) {
        // Only a 401 runs the clear callback. showLogin runs in every case so the login line
        // reflects a cleared login.
        if (e is MasterApi.Unauthorized) clear()
        showLogin()
        // Falls back to toString() for exceptions that carry no message.
        out.text = e.message ?: e.toString()
    }

    private fun install() {
        val ip = watcher.ip
        val login = store.login
        // When nothing is checked, the id is -1 and findViewById gives null. A tag of any other
        // type also gives null through as?.
        val app = appList.findViewById<RadioButton>(appList.checkedRadioButtonId)?.tag as? MasterApi.AppInfo
        // The checks run in a fixed order (TV ready, then login, then app), and only the first one
        // that fails is reported. The IP is captured now, so a later TV change cannot redirect a
        // running install.
        if (ip == null || !watcher.view.ready) return run { installText.text = "A TV ainda não está pronta." }
        if (login == null) return run { installText.text = "Entre com a conta Samsung primeiro." }
        if (app == null) return run { installText.text = "Escolha um app." }
        installText.text = ""
        watcher.paused = true
        background {
            val r = runCatching {
                // Each status line from installOnTv is appended on the UI thread. The signer
                // lambda receives the TV's duid and asks the server for a package signed for that
                // TV.
                installOnTv(ip, { s -> runOnUiThread { installText.append("$s\n") } }) { duid -> api.signDirect(login, app.id, duid) }
            }
            watcher.paused = false
            runOnUiThread {
                r.onSuccess { installText.append("Instalado: $it\n") }
                    .onFailure { failed(it, installText) { store.login = null } }
            }
        }
    }

    private fun myCode() {
        val login = store.login ?: return run { codeText.text = "Entre com a conta Samsung primeiro." }
        // The trimmed name is saved before the request, so it is kept even if the request fails.
        store.name = nameField.text.toString().trim()
        val name = store.name
        background {
            // On success the token is stored and showCode runs on this same background thread,
            // because showCode makes its own network call.
            runCatching { api.myCode(login, name) }
                .onSuccess { store.codeToken = it.token; showCode(it.token) }
                .onFailure { runOnUiThread { failed(it, codeText) { store.login = null } } }
        }
    }

    private fun newCode() {
        // Changing the code needs the token saved by "Meu código". Success re-reads the info with
        // the same token, and a 401 clears the token.
        val token = store.codeToken ?: return run { codeText.text = "Crie seu código primeiro." }
        background {
            runCatching { api.newCode(token) }
                .onSuccess { showCode(token) }
                .onFailure { runOnUiThread { failed(it, codeText) { store.codeToken = null } } }
        }
    }

    /** Busca e mostra as informações do código (chamada fora da thread da tela). */
    private fun showCode(token: String) {
        // Each install becomes one line, "app na TV tv: ok" or the error, followed by its time. A
        // 401 clears the code token.
        val r = runCatching { api.codeInfo(token) }
        runOnUiThread {
            r.onSuccess { i ->
                codeText.text = "Código: ${i.code}\nNome: ${i.nome}\nE-mail: ${i.email}\n" +
                    "Conta: ${if (i.contaOk) "ok" else "com problema"}\nInstalações hoje: ${i.hojeOk}\n" +
                    i.instalacoes.joinToString("") { "${it.app} na TV ${it.tv}: ${if (it.ok) "ok" else "erro: ${it.erro}"} (${it.em})\n" }
            }.onFailure { failed(it, codeText) { store.codeToken = null } }
        }
    }
}
