/*
 * Accepts one helper at a time on a loopback port and runs request-reply calls over it: call
 * registers a callback under a fresh id, a reader thread completes it from the reply, and a timer
 * completes it with 408 if none comes. start must run first; it sets the listener and opens the
 * port.
 */
package tunnel

import config.Server
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Talks to the tunnel helper over a loopback socket: UTF-8 lines of tab-separated fields.
 * A request is "id, command, args", a reply "id, code, text"; while the tunnel is up the
 * helper also sends "stat, up, down, totalUp, totalDown".
 */
class TunnelController {
    private lateinit var server: ServerSocket
    private lateinit var listener: TunnelEventListener
    /**
     * Volatile because the accept thread sets it while callers of call read it from other threads.
     */
    @Volatile private var peer: Socket? = null
    private val ids = AtomicInteger()
    /**
     * Whichever of reply, timeout or send failure removes an id first runs its callback, so each
     * res runs only once.
     */
    private val pending = ConcurrentHashMap<Int, (Int, String) -> Unit>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    fun start(listener: TunnelEventListener) {
        this.listener = listener
        // Port 0 lets the system pick a free port; binding to loopback keeps it local.
        server = ServerSocket(0, 0, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept()
                // A newer helper replaces the current one; calls still pending with the old one
                // end by timeout.
                stop()
                peer = socket
                thread(isDaemon = true) { read(socket) }
                listener.ready()
            }
        }
        listener.onStartedListener()
    }

    fun listenerPort() = server.localPort

    /** Drops the current helper, which exits when its input ends; the port keeps listening. */
    fun stop() {
        peer?.close()
        peer = null
    }

    /** Returns at once; res gets the reply, 408 when none comes in time, 503 without a helper. */
    fun call(timeout: Int, res: (Int, String) -> Unit, vararg args: String) {
        val id = ids.incrementAndGet()
        // Registered before writing so a fast reply finds its entry.
        pending[id] = res
        val line = (listOf(id.toString()) + args).joinToString("\t") + "\n"
        val sent = runCatching { (peer ?: error("no helper")).getOutputStream().write(line.toByteArray()) }.isSuccess
        if (!sent)
            pending.remove(id)?.invoke(503, "no helper")
        else
            timer.schedule({ pending.remove(id)?.invoke(408, "timeout") }, timeout.toLong(), TimeUnit.MILLISECONDS)
    }

    fun loadSetup(server: Server, res: (Int, String) -> Unit) = call(TIMEOUT, res, "loadSetup", server.name, server.address)

    fun tunnelUp(arg: String, res: (Int, String) -> Unit) = call(TIMEOUT, res, "tunnelUp", arg)

    fun tunnelDown(res: (Int, String) -> Unit) = call(TIMEOUT, res, "tunnelDown")

    /**
     * runCatching wraps the whole loop, so a closed socket or a line that fails to parse ends this
     * reader quietly.
     */
    private fun read(socket: Socket) = runCatching {
        socket.getInputStream().bufferedReader().forEachLine { line ->
            val f = line.split('\t')
            if (f[0] == "stat")
                listener.statistic(f[1].toLong(), f[2].toLong(), f[3].toLong(), f[4].toLong())
            else
                pending.remove(f[0].toInt())?.invoke(f[1].toInt(), f.getOrElse(2) { "" })
        }
    }

    private companion object {
        const val TIMEOUT = 10_000
    }
}
