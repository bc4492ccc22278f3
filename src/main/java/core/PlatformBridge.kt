/*
 * Declares the two directions between the shared screen and its host platform: PlatformBridge
 * carries the screen's requests, most answering through res callbacks rather than return values,
 * and BridgeCallback carries connection state and traffic back once init has registered it.
 */
package core

import tunnel.ConnectionState
import tunnel.TunnelController
import usage.DatabaseDao

/** What the shared screen asks of the platform it runs on; MyApp is the desktop one. */
interface PlatformBridge {
    fun connectToVpn(fromTile: Boolean)
    fun stopVpn()
    /**
     * The screen calls this once, passing UiState as the callback.
     */
    fun init(callback: BridgeCallback)
    fun startAndroidNative()
    fun deviceFingerprint(res: (String) -> Unit)
    fun pickImage(res: (String, String) -> Unit)
    fun restart()
    fun platform(): String
    fun name(): String
    fun shareLog()
    fun copyToClipboard(content: String)
    fun getConnOrigin(ipProto: String, srcIp: String, srcPort: String, dstIp: String, dstPort: String): String
    fun openLink(link: String)
    fun getController(): TunnelController
    fun getCrashes(): MutableList<String>
    fun readConfigFile(buff: ByteArray): Int
    fun upsertUsage(packageName: String, upBytes: Long, downBytes: Long)
    fun db(): DatabaseDao
}

/** How the platform tells the screen of the connection's state and traffic. */
interface BridgeCallback {
    fun onStateChange(state: ConnectionState)
    fun statistic(up: Long, down: Long, totalUp: Long, totalDown: Long)
}
