// Stand-in for HaishinKit (com.haishinkit): the RTMP connection. It opens a TCP connection to the
// URL's host and port off the main thread and reports it as RTMP status events; it speaks no
// RTMP (no handshake, no commands).
package com.haishinkit.rtmp

import com.haishinkit.rtmp.event.Event
import com.haishinkit.rtmp.event.EventDispatcher
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

class RtmpConnection : EventDispatcher() {
    enum class Code(val rawValue: String) {
        CONNECT_SUCCESS("NetConnection.Connect.Success"),
        CONNECT_FAILED("NetConnection.Connect.Failed"),
        CONNECT_REJECTED("NetConnection.Connect.Rejected"),
        CONNECT_INVALID_APP("NetConnection.Connect.InvalidApp"),
        CONNECT_CLOSED("NetConnection.Connect.Closed"),
    }

    @Volatile
    var isConnected = false
        private set

    @Volatile
    private var socket: Socket? = null

    /** Dispatches CONNECT_SUCCESS once the socket connects, CONNECT_FAILED when it can't, and
     * CONNECT_CLOSED when the connection ends. */
    fun connect(command: String) {
        val uri = URI.create(command)
        val address = InetSocketAddress(uri.host, if (uri.port == -1) DEFAULT_PORT else uri.port)
        val socket = Socket().also { this.socket = it }
        thread(isDaemon = true, name = "RtmpConnection") {
            try {
                socket.connect(address, CONNECT_TIMEOUT_MS)
            } catch (e: IOException) {
                status(Code.CONNECT_FAILED)
                return@thread
            }
            isConnected = true
            status(Code.CONNECT_SUCCESS)
            try {
                val input = socket.getInputStream()
                do {
                    val byte = input.read()
                } while (byte != -1)
            } catch (_: IOException) {
            }
            isConnected = false
            status(Code.CONNECT_CLOSED)
        }
    }

    fun close() {
        socket?.close()
    }

    fun dispose() {
        close()
        removeAllListeners()
    }

    private fun status(code: Code) = dispatchEventWith(Event.RTMP_STATUS, mapOf("code" to code.rawValue))

    private companion object {
        const val DEFAULT_PORT = 1935
        const val CONNECT_TIMEOUT_MS = 5000
    }
}
