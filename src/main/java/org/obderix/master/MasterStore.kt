/*
 * Persists the master's settings in a private SharedPreferences file. The login is split across
 * three keys, alongside a name, the reseller panel token, the API base, the last TV IP and one
 * connection token per TV IP. Setters use apply, so later reads see new values at once while the
 * disk write happens in the background.
 */
package org.obderix.master

import android.content.Context
import net.galvirio.instalador.core.SamsungLogin

/** Configurações guardadas do master. */
class MasterStore(ctx: Context) {
    private val sp = ctx.getSharedPreferences("master", Context.MODE_PRIVATE)

    /**
     * The token key alone decides whether a login exists; user and email fall back to empty
     * strings.
     */
    var login: SamsungLogin?
        get() = sp.getString("token", null)?.let {
            SamsungLogin(it, sp.getString("user", "")!!, sp.getString("email", "")!!)
        }
        set(v) {
            val editor = sp.edit()
            // Null removes all three keys, so the getter then returns null.
            if (v == null) {
                editor.remove("token"); editor.remove("user"); editor.remove("email")
            } else {
                editor.putString("token", v.accessToken)
                editor.putString("user", v.userId)
                editor.putString("email", v.email)
            }
            editor.apply()
        }

    var name: String
        get() = sp.getString("name", "")!!
        set(v) {
            sp.edit().putString("name", v).apply()
        }

    /** Token do painel de revenda. */
    var codeToken: String?
        get() = sp.getString("codeToken", null)
        set(v) {
            val editor = sp.edit()
            if (v == null) editor.remove("codeToken") else editor.putString("codeToken", v)
            editor.apply()
        }

    /**
     * Falls back to DEFAULT_API when never set. The setter strips trailing slashes so that paths
     * starting with "/" join cleanly; for example, a value ending in "//" is stored without them.
     */
    var apiBase: String
        get() = sp.getString("apiBase", null) ?: DEFAULT_API
        set(v) {
            sp.edit().putString("apiBase", v.trimEnd('/')).apply()
        }

    var lastTvIp: String?
        get() = sp.getString("tvIp", null)
        set(v) {
            // Passing null to putString removes the key, so the getter returns null again.
            sp.edit().putString("tvIp", v).apply()
        }

    /** Token de conexão com a TV, guardado por IP. */
    fun remoteToken(tvIp: String): String? = sp.getString("remote.$tvIp", null)
    /**
     * The key is "remote." plus the IP, so each IP keeps its own token and a new save overwrites
     * the old one.
     */
    fun saveRemoteToken(tvIp: String, token: String) {
        sp.edit().putString("remote.$tvIp", token).apply()
    }

    companion object {
        /** Api usada quando nenhuma foi configurada. */
        const val DEFAULT_API = "https://api.masterapp.example"
    }
}
