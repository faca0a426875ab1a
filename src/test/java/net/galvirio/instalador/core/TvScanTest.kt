/*
 * Pins down how a TV is judged. It checks the TvScan.readiness verdict and its Guide text for each
 * state, TvScan.parseInfo on a TV info JSON, the IPv4 and LAN address checks, and a real scanNet
 * over loopback that must find only the TvStandIn. The verdict, title, steps and host-IP flag
 * asserted here are the same ones TvWatcher puts into the TvView that the screen shows.
 */
package net.galvirio.instalador.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.TvStandIn

class TvScanTest {

    /**
     * The phone's address. A TV whose developerIp equals it counts as ready.
     */
    private val phone = "127.0.0.5"

    @Test
    fun readinessGivesEachVerdictItsGuide() {
        // Guide.text gives a triple of title, steps and a flag. In the cases below, the flag is
        // true for DevModeOff, OtherIp and the unknown state, and false for Ready, NotSamsung and
        // NeedsRestart.
        fun guide(tv: FoundTv) = TvScan.readiness(tv, phone).let { it to Guide.text(tv, it, "deste celular") }
        // A fully ready baseline; each case below copies it and changes only the fields that make
        // its verdict.
        val tv = FoundTv("192.168.1.20", tizen = true, developerMode = true, developerIp = phone, sdbOpen = true)

        val (ready, readyText) = guide(tv)
        assertEquals(TvReadiness.Ready, ready)
        assertEquals(Triple("TV pronta para instalar ✓", "", false), readyText)

        val (notSamsung, notSamsungText) = guide(tv.copy(tizen = false))
        assertEquals(TvReadiness.NotSamsung, notSamsung)
        assertFalse(notSamsungText.third)

        // Developer mode off wins over the closed sdb port. Its steps start from turning the mode
        // on and end with the restart step.
        val (off, offText) = guide(tv.copy(developerMode = false, sdbOpen = false))
        assertEquals(TvReadiness.DevModeOff, off)
        assertEquals("Falta ligar o modo desenvolvedor", offText.first)
        assertTrue(offText.third)
        assertTrue(offText.second.contains("Developer mode (ON)") && offText.second.endsWith(Guide.RESTART))

        // OtherIp carries the IP the TV reports. The steps name that IP and leave out the
        // turning-on steps.
        val (other, otherText) = guide(tv.copy(developerIp = "192.168.1.10"))
        assertEquals(TvReadiness.OtherIp("192.168.1.10"), other)
        assertTrue(otherText.third)
        assertTrue(otherText.second.startsWith("Na TV está o IP 192.168.1.10.") && !otherText.second.contains("ON"))

        // Mode on with the right IP but the port closed only needs a restart, so the code-entry
        // step is absent.
        val (restart, restartText) = guide(tv.copy(sdbOpen = false))
        assertEquals(TvReadiness.NeedsRestart, restart)
        assertEquals("Falta reiniciar a TV", restartText.first)
        assertFalse(restartText.third)
        assertFalse(restartText.second.contains("Digite 1 2 3 4 5"))

        // When mode and IP are unknown (null) and the port is closed, the verdict is still
        // NeedsRestart. The title and steps then cover both turning the mode on and restarting.
        val (unknown, unknownText) = guide(tv.copy(developerMode = null, developerIp = null, sdbOpen = false))
        assertEquals(TvReadiness.NeedsRestart, unknown)
        assertEquals("Falta ligar o modo desenvolvedor ou reiniciar a TV", unknownText.first)
        assertTrue(unknownText.third)
        assertTrue(unknownText.second.contains(Guide.stepsTurnOn("deste celular")) && unknownText.second.endsWith(Guide.RESTART))
    }

    @Test
    fun parsesTheTvAnswerAndChecksAddresses() {
        val json = """{"device":{"OS":"Tizen","developerIP":"192.168.1.10","developerMode":"1","model":"18_KANTM2_QTV",""" +
            """"modelName":"QN55Q6FNAFXZA","name":"[TV] Samsung Q6 Series (55)","type":"Samsung SmartTV","ip":"192.168.1.20"},""" +
            """"name":"[TV] Samsung Q6 Series (55)","type":"Samsung SmartTV","version":"2.0.25"}"""
        // In the expected value, the "[TV] " prefix is removed from the name and developerMode "1"
        // becomes true.
        assertEquals(
            FoundTv("192.168.1.20", "Samsung Q6 Series (55)", "QN55Q6FNAFXZA", true, "192.168.1.10", 2018, true),
            TvScan.parseInfo("192.168.1.20", json),
        )
        val off = TvScan.parseInfo("1.2.3.4", json.replace("\"1\"", "\"0\"").replace("192.168.1.10", "0.0.0.0"))
        assertEquals(false, off.developerMode)
        assertNull(off.developerIp)
        // Without the OS field, "type" decides.
        assertEquals(true, TvScan.parseInfo("1.2.3.4", json.replace("\"OS\":\"Tizen\",", "")).tizen)

        assertTrue(TvScan.isIpv4("192.168.1.20"))
        // Rejects three octets, an octet above 255, letters, and an address with a port.
        for (bad in listOf("192.168.1", "256.1.1.1", "a.b.c.d", "192.168.1.20:26101")) assertFalse(bad, TvScan.isIpv4(bad))
        assertEquals(
            listOf(true, true, false, true, false, false),
            listOf("10.0.0.1", "172.16.0.1", "172.32.0.1", "192.168.0.9", "8.8.8.8", "192.168.1").map(TvScan::isLanIp),
        )
    }

    @Test
    fun scanFindsTheStandInAndNothingElse() {
        TvStandIn("127.0.0.7", hostIp = phone).use {
            // The scan works from the phone's address, so its prefix is that address's first three
            // octets.
            val r = TvScan.scanNet(phone)
            assertEquals("127.0.0", r.prefix)
            assertEquals(listOf("127.0.0.7"), r.tvs.map { it.ip })
            assertEquals(TvReadiness.Ready, TvScan.readiness(r.tvs[0], phone))
            assertEquals(2018, r.tvs[0].year)
        }
    }
}
