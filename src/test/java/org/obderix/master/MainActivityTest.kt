package org.obderix.master

import android.content.Intent
import net.galvirio.instalador.core.SamsungCa
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MasterBackend
import stubs.SamsungSignIn
import stubs.Screen
import stubs.TvStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var backend: MasterBackend
    private lateinit var tv: TvStandIn
    private val store by lazy { MasterStore(RuntimeEnvironment.getApplication()) }

    @Before
    fun start() {
        backend = MasterBackend()
        // Set before launch because onCreate builds its MasterApi from store.apiBase.
        store.apiBase = backend.url
        tv = TvStandIn("127.0.0.7", hostIp = "127.0.0.5")
        Screen.wifi("127.0.0.5")
    }

    @After
    fun stop() {
        tv.close()
        backend.close()
    }

    /**
     * setup() takes the activity through create, start and resume, so onCreate has started the
     * watcher.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun findsTheTvAndChecksATypedIp() {
        val app = launch()
        val a = app.get()
        Screen.idleUntil { Screen.scanEnded(a) }
        // The visible texts start with the title, then the name line, then the TV button text.
        assertTrue(Screen.texts(a), Screen.texts(a).startsWith("TV pronta para instalar ✓\nSamsung Q6 Series (55) 2018\n(Samsung Q6 Series (55) — 127.0.0.7)"))

        TvStandIn("127.0.0.8", developerMode = false).use {
            Screen.type(a, "IP da TV (ex.: 192.168.1.20)", "127.0.0.8")
            Screen.click(a, "Conferir este IP")
            Screen.idleUntil { "Falta ligar o modo desenvolvedor" in Screen.texts(a) }
            assertTrue(Screen.texts(a), "IP deste celular: 127.0.0.5" in Screen.texts(a))
            // Clicking "Conferir este IP" stores the typed address as the last TV.
            assertEquals("127.0.0.8", store.lastTvIp)
        }
        // destroy() runs onDestroy, which stops the watcher.
        app.destroy()
    }

    @Test
    fun signsInInstallsAndShowsTheResellerCode() {
        val app = launch()
        val a = app.get()
        Screen.idleUntil { Screen.scanEnded(a) && "(Relógio)" in Screen.texts(a) }

        Screen.click(a, "Entrar com a conta Samsung")
        // The login opens the browser through an ACTION_VIEW intent, which Robolectric records
        // instead of starting.
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to SamsungCa.LOGIN_URL, browser.action to browser.dataString)
        Screen.idleUntil { runCatching { SamsungSignIn.callback("revenda@example.com") }.isSuccess }
        Screen.idleUntil { "Conta Samsung: revenda@example.com" in Screen.texts(a) }
        assertEquals("revenda@example.com", store.login?.email)

        Screen.type(a, "Seu nome ou da loja", "Loja do Zé")
        Screen.click(a, "Meu código")
        Screen.idleUntil { "Nome: Loja do Zé" in Screen.texts(a) }
        // Kept so the test can later check that "Trocar código" replaced it.
        val code = Screen.texts(a).substringAfter("Código: ").substringBefore('\n')

        Screen.click(a, "Relógio")
        Screen.click(a, "Instalar")
        // Gets a longer wait than the other steps because the install goes through signing and the
        // TV.
        Screen.idleUntil(60) { "Instalado: Ab12Cd34Ef.Relogio" in Screen.texts(a) }
        assertEquals(setOf("Ab12Cd34Ef.Relogio"), tv.installed.keys)

        Screen.click(a, "Trocar código")
        Screen.idleUntil { "Instalações hoje: 1" in Screen.texts(a) }
        assertTrue(Screen.texts(a), "Ab12Cd34Ef.Relogio na TV 7GCFNXJXAQEN4: ok" in Screen.texts(a))
        assertTrue(code !in Screen.texts(a))

        // A token the backend does not know. The 401 must make failed() clear it.
        store.codeToken = "vencido"
        Screen.click(a, "Trocar código")
        Screen.idleUntil { "código de revenda inválido" in Screen.texts(a) }
        assertNull(store.codeToken)
        app.destroy()
    }
}
