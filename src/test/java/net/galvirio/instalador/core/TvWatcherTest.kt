/*
 * Drives TvWatcher against TvStandIn instances on loopback addresses and polls its view instead of
 * using onChange. The tests cover picking a lone TV without help, a typed ip:port, the guide when
 * developer mode is off, rechecks after start() until a restarted TV is ready, a slow check of an
 * earlier TV not overwriting the chosen one, and a scan whose onChange throws.
 */
package net.galvirio.instalador.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.TvStandIn
import java.net.InetAddress
import java.net.ServerSocket

class TvWatcherTest {

    /**
     * Polls every 50 ms for up to 20 s. It returns the last view even if the condition never held,
     * so the following assertion reports the failure.
     */
    private fun TvWatcher.await(until: (TvView) -> Boolean): TvView {
        val end = System.currentTimeMillis() + 20_000
        while (!until(view) && System.currentTimeMillis() < end) Thread.sleep(50)
        return view
    }

    @Test
    fun picksTheOnlyTvByItselfAndReachesReady() {
        TvStandIn("127.0.0.7", hostIp = "127.0.0.5").use {
            val watcher = TvWatcher(hostIp = { "127.0.0.5" }, onChange = {})
            // join() waits for the scan to finish before polling begins.
            watcher.scan().join()
            val v = watcher.await { it.readiness != null }
            assertEquals("127.0.0.7", watcher.ip)
            assertEquals(TvReadiness.Ready, v.readiness)
            assertEquals("Samsung Q6 Series (55) 2018", v.nameLine)

            // A typed ip:port counts as ready when that port accepts.
            watcher.select("127.0.0.7:26101")
            // A typed ip:port stays the view's ip, and the name line falls back to "TV (ip:port)".
            val typed = watcher.await { it.ip == "127.0.0.7:26101" && it.readiness != null }
            assertEquals(TvReadiness.Ready to "TV (127.0.0.7:26101)", typed.readiness to typed.nameLine)
        }
    }

    @Test
    fun developerModeOffGivesItsGuide() {
        TvStandIn("127.0.0.8", developerMode = false).use {
            val watcher = TvWatcher(hostIp = { "127.0.0.5" }, onChange = {})
            watcher.select("127.0.0.8")
            val v = watcher.await { it.readiness != null }
            assertEquals(TvReadiness.DevModeOff, v.readiness)
            assertEquals("Falta ligar o modo desenvolvedor", v.title)
            assertTrue(v.showHostIp)
            assertEquals(Guide.stepsTurnOn("deste celular"), v.guide)
        }
    }

    @Test
    fun startRechecksUntilTheRestartedTvIsReady() {
        // A short checkMs so that, once start() runs, a recheck happens well within await's limit.
        val watcher = TvWatcher(hostIp = { "127.0.0.5" }, onChange = {}, checkMs = 100)
        TvStandIn("127.0.0.10", hostIp = "127.0.0.5", restarted = false).use {
            watcher.select("127.0.0.10")
            assertEquals(TvReadiness.NeedsRestart, watcher.await { it.readiness != null }.readiness)
        }
        TvStandIn("127.0.0.10", hostIp = "127.0.0.5").use {
            watcher.start()
            assertEquals(TvReadiness.Ready, watcher.await { it.readiness == TvReadiness.Ready }.readiness)
            watcher.stop()
        }
    }

    @Test
    fun aSlowCheckOfThePreviousTvDoesNotCoverTheChosenOne() {
        // 127.0.0.11 accepts on the API port and never answers, so its check ends after the read timeout.
        ServerSocket(TvScan.API_PORT, 1, InetAddress.getByName("127.0.0.11")).use {
            TvStandIn("127.0.0.7", hostIp = "127.0.0.5").use {
                val watcher = TvWatcher(hostIp = { "127.0.0.5" }, onChange = {})
                watcher.select("127.0.0.11")
                // Lets the stalled check get under way before the selection changes.
                Thread.sleep(300)
                watcher.select("127.0.0.7")
                watcher.await { it.readiness == TvReadiness.Ready }
                // Gives the first check time to end. Its late result must not replace the chosen
                // TV's view.
                Thread.sleep(3000)
                assertEquals("127.0.0.7" to TvReadiness.Ready, watcher.view.ip to watcher.view.readiness)
            }
        }
    }

    @Test
    fun aFailedScanStillAnswersItsCallersAndEndsTheScanning() {
        // onChange throws for any view that has scanning set.
        val watcher = TvWatcher(hostIp = { "127.0.0.5" }, onChange = { if (it.scanning) error("rede caiu") })
        var got: List<FoundTv>? = null
        // The callback still receives an empty list, and scanning ends false despite the throwing
        // listener.
        watcher.scan { got = it }.join()
        assertEquals(emptyList<FoundTv>(), got)
        assertFalse(watcher.view.scanning)
    }
}
