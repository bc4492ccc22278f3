/*
 * Keeps the connection state and latest traffic as Compose state, so the bridge's callbacks redraw
 * the screen; platformBridge must be set before the screen composes.
 */
package app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import core.BridgeCallback
import core.PlatformBridge
import tunnel.ConnectionState

/** The screen's state; the screen hands this object to platformBridge.init() as its callback. */
object UiState : BridgeCallback {
    lateinit var platformBridge: PlatformBridge
    var state by mutableStateOf(ConnectionState.Disconnected)
    /** up, down, totalUp, totalDown; null until the first statistic. */
    var traffic by mutableStateOf<List<Long>?>(null)

    override fun onStateChange(state: ConnectionState) {
        this.state = state
    }

    override fun statistic(up: Long, down: Long, totalUp: Long, totalDown: Long) {
        // Order must match the screen's destructuring; a new list each time makes the change
        // observable.
        traffic = listOf(up, down, totalUp, totalDown)
    }
}
