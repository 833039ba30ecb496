package com.galvotec.remote

import android.app.Application
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/** La aplicación: identidad, señalización, relevo de archivos, favoritos y sesiones. */
class App : Application() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    lateinit var identity: Identity
        private set
    lateinit var signaling: Signaling
        private set
    lateinit var relay: RelayClient
        private set
    lateinit var favorites: Favorites
        private set
    lateinit var sessions: Sessions
        private set

    override fun onCreate() {
        super.onCreate()
        // Servidor: el recurso server_url, o la propiedad galvotec.server si se da (README).
        val server = System.getProperty("galvotec.server") ?: getString(R.string.server_url)
        val http = OkHttpClient.Builder().pingInterval(15, TimeUnit.SECONDS).build()
        identity = Identity(this)
        Rtc.init(this)
        signaling = Signaling(http, server, scope, { identity.ensureRegistered(http, server, Build.MODEL) }, identity::signAuth)
        relay = RelayClient(http, server, signaling)
        favorites = Favorites(this)
        sessions = Sessions(this)
        // Los fps elegidos en el visor se recuerdan para la próxima conexión.
        sessions.fps = getSharedPreferences("visor", MODE_PRIVATE).getInt("fps", sessions.fps)
        sessions.listen()
        signaling.start()
    }

    fun activateLicense(code: String) = signaling.activate(code)
}
