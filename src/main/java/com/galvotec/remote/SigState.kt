package com.galvotec.remote

/** Estado de la conexión con el servidor de señalización. */
enum class SigState { OFFLINE, CONNECTING, ONLINE, REJECTED }
