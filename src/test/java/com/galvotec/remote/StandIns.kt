package com.galvotec.remote

import kotlinx.coroutines.cancel
import standin.AndroidKeyStoreStandIn
import standin.ServerStandIn

/**
 * What the start and every test class begin with, before App is created: the AndroidKeyStore
 * stand-in and a fresh server stand-in on a free loopback port, which the galvotec.server setting
 * points at. After each test its App stops, so the next test's App is the only one signed in.
 */
object StandIns {
    lateinit var server: ServerStandIn

    fun start() {
        AndroidKeyStoreStandIn.install()
        server = ServerStandIn().start()
        System.setProperty("galvotec.server", server.url)
    }

    fun stop(app: App) = app.scope.cancel()
}
