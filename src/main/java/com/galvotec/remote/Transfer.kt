package com.galvotec.remote

/** Modelo de dato simple de una transferencia. */
data class Transfer(
    val fid: String,
    val name: String,
    val size: Long,
    val outgoing: Boolean,
    val bytes: Long = 0,
    val state: String = "ask",
    val msg: String = "",
)
