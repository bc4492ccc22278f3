/*
 * Declares the helper events TunnelController reports and the four connection states the screen
 * shows.
 */
package tunnel

/** What TunnelController reports of its helper. */
interface TunnelEventListener {
    /** A helper has connected and is now the current one. */
    fun ready()

    /** The controller listens on listenerPort(), so the helper can be launched. */
    fun onStartedListener()

    /** Bytes per second and totals since the tunnel came up. */
    fun statistic(up: Long, down: Long, totalUp: Long, totalDown: Long)
}

/**
 * The screen offers Connect only in Disconnected.
 */
enum class ConnectionState { Connecting, Connected, Disconnecting, Disconnected }
