package com.galvotec.remote

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/** PeerConnection.Observer con cuerpos vacíos: cada sesión sobrescribe solo lo que usa. */
abstract class PcObserver : PeerConnection.Observer {
    override fun onIceCandidate(c: IceCandidate) {}
    override fun onConnectionChange(s: PeerConnection.PeerConnectionState?) {}
    override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
    override fun onDataChannel(dc: DataChannel) {}
}
