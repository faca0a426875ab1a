/*
 * Runs installOnTv and TvInstaller against a TvStandIn on a loopback address, with packages signed
 * through MasterApi by an in-memory MasterBackend. Covers a full install with progress, launch and
 * uninstall, replacing another author's copy, storing a device profile, and the TV refusing a
 * package signed for another device.
 */
package net.galvirio.instalador.core

import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.obderix.master.MasterApi
import stubs.MasterBackend
import stubs.TvStandIn

class TvInstallerTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own backend, closed in
     * stop().
     */
    private val backend = MasterBackend()

    @After
    fun stop() = backend.close()

    private val app = "Ab12Cd34Ef.Relogio"
    /**
     * Declared after backend because property initializers run in order and this one needs
     * backend.url.
     */
    private val api = MasterApi(backend.url)
    private fun login(email: String) = SamsungLogin("token", "user", email)

    @Test
    fun installOnTvSignsForTheTvAndInstalls() {
        TvStandIn("127.0.0.9", hostIp = "127.0.0.5").use { tv ->
            val status = mutableListOf<String>()
            // installOnTv reads the TV's duid and passes it to this signer.
            val id = installOnTv("127.0.0.9", { status += it }) { duid -> api.signDirect(login("revenda@example.com"), app, duid) }
            assertEquals(app, id)
            // Progress must reach 100%, and the last status must be the launch message.
            assertTrue(status.toString(), "Instalando… 100%" in status && status.last() == "Abrindo o app na TV…")
            TvInstaller("127.0.0.9").use {
                assertEquals(listOf(app), it.installedApps())
                assertTrue(it.launch(app).contains("launched"))
                assertTrue(it.uninstall(app).contains("uninstall completed"))
                assertEquals(emptyList<String>(), it.installedApps())
            }
        }
    }

    @Test
    fun installReplacesAnotherAuthorsAppAndRefusesAnotherTvsPackage() {
        TvStandIn("127.0.0.9", hostIp = "127.0.0.5").use { tv ->
            TvInstaller("127.0.0.9").use { inst ->
                val first = api.signDirect(login("outra@example.com"), app, tv.duid)
                inst.install(first.wgt, app, "<Profile/>".toByteArray())
                assertEquals("<Profile/>", tv.files["/home/developer/device-profile.xml"]?.toString(Charsets.UTF_8))
                val status = mutableListOf<String>()
                // The backend signs each email with its own author, so this second install has a
                // different author for the same app id and must remove the old version first.
                inst.install(api.signDirect(login("revenda@example.com"), app, tv.duid).wgt, app, null) { status += it }
                assertTrue(status.toString(), "Removendo a versão antiga do app…" in status)
                assertEquals(listOf(app), inst.installedApps())

                // Signed for another DUID, so the TV refuses it; install surfaces the TV's reason
                // inside an IOException.
                val other = api.signDirect(login("revenda@example.com"), app, "OUTRATV12345")
                val e = assertThrows(IOException::class.java) { inst.install(other.wgt, app, null) }
                assertEquals("A TV recusou o certificado: the distributor certificate is not for this device", e.message)
            }
        }
    }
}
