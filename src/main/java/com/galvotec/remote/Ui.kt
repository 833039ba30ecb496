/*
 * Lists the screen states as a sealed interface, so a `when` over Ui can cover idle, requesting,
 * incoming, hosting and viewing exhaustively.
 */
package com.galvotec.remote

/** Estado de UI. */
sealed interface Ui {
    data object Idle : Ui
    data class Requesting(val target: String) : Ui
    data class Incoming(val sid: String, val from: String, val fromName: String, val ip: String) : Ui
    data class Hosting(val sid: String, val peerName: String, val live: Boolean) : Ui
    data class Viewing(val session: ViewerSession, val peerId: String) : Ui
}
