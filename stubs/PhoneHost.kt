// The phone (host): the app's start here. Robolectric runs MainActivity with the device's Wi-Fi
// address set, as a phone would. Not a test (`mvn -B test` leaves it out); the README starts it:
//   -Dphone.ip=<this phone's Wi-Fi IPv4>  -Dphone.server=<the master backend's address>
//   -Dphone.taps=<labels, comma separated>: after the scan, taps each button with that label in turn
//     (a "hint=text" item types into the field with that hint) and waits for the app's work to end.
// It prints the screen's texts and saves a picture of the screen as target/phone.png.
package stubs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.obderix.master.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneHost {
    @Test
    fun run() {
        Screen.wifi(System.getProperty("phone.ip", "127.0.0.5"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("phone.server")?.let {
            Screen.type(activity, "Servidor", it)
            Screen.click(activity, "Salvar servidor")
        }
        Screen.idleUntil(120) { Screen.scanEnded(activity) && Screen.appIdle() }
        for (tap in System.getProperty("phone.taps").orEmpty().split(',').filter { it.isNotBlank() }) {
            if ('=' in tap) Screen.type(activity, tap.substringBefore('='), tap.substringAfter('=')) else Screen.click(activity, tap)
            println("== $tap")
            Screen.idleUntil(300) { Screen.scanEnded(activity) && Screen.appIdle() }
        }
        println(Screen.texts(activity))
        val page = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0)
        page.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        page.layout(0, 0, page.measuredWidth, page.measuredHeight)
        val png = Bitmap.createBitmap(page.measuredWidth, page.measuredHeight, Bitmap.Config.ARGB_8888)
        Canvas(png).apply { drawColor(Color.WHITE) }.let(page::draw)
        File("target/phone.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/phone.png")
    }
}

/** Reads and drives the activity's views, which are built in code. */
object Screen {
    fun wifi(ip: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Each text on the screen, a line each: (button), [field hint: value]. */
    fun texts(a: Activity): String = views(a.window.decorView).filterIsInstance<TextView>().mapNotNull {
        when (it) {
            is EditText -> "[${it.hint}: ${it.text}]"
            is Button -> "(${it.text})"
            else -> it.text.toString().ifBlank { null }
        }
    }.joinToString("\n")

    fun click(a: Activity, label: String) =
        views(a.window.decorView).filterIsInstance<Button>().first { it.text.toString() == label }.performClick()

    fun type(a: Activity, hint: String, value: String) =
        views(a.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)

    /** No background work of the app's screen is running. */
    fun appIdle() = Thread.getAllStackTraces().keys.none { it.name == "master-bg" && it.isAlive }

    fun scanEnded(a: MainActivity) = a.watcher.view.title !in setOf("Procurando sua TV…", "Conferindo a TV…")

    /** Runs the main looper until [done], at most [seconds]. */
    fun idleUntil(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) break
            check(System.currentTimeMillis() < end) { "nada mudou em $seconds s" }
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
