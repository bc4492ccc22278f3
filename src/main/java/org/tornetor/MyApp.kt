/*
 * Runs the desktop side of the app by driving a separate tunnel helper executable through a
 * TunnelController and reporting connection state to a UI callback. start() checks for the helper,
 * starts the controller with this object as its listener, loads settings, and then blocks in the
 * Compose window until it closes, after which it brings the tunnel down. A connect goes
 * connectToVpn → startVpn, which launches the helper with elevated rights. ready(), reached
 * through the listener role, then loads the chosen server's setup and raises the tunnel. The
 * fields token, selectedServer, autoConnect and isAdmin carry state between these calls. init()
 * must set callback before any connect or stop.
 */
package org.tornetor

import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.UiState
import config.Config
import config.Server
import config.initSettings
import core.BridgeCallback
import core.PlatformBridge
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URI
import java.util.regex.Pattern
import javax.swing.JOptionPane
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.tornetor.runasadmin.RunAsAdmin
import tunnel.ConnectionState
import tunnel.TunnelController
import tunnel.TunnelEventListener
import usage.DatabaseDao

class MyApp : PlatformBridge, TunnelEventListener {
    lateinit var callback: BridgeCallback

    val ctl = TunnelController()
    lateinit var selectedServer: Server
    lateinit var applicationScope: ApplicationScope
    /**
     * True while an elevated helper is treated as running or being launched, so startVpn skips
     * relaunching it.
     */
    var isAdmin = false
    /**
     * Gates ready(): it does nothing until startVpn has stored a server and set this.
     */
    var autoConnect = false
    var token = ""
    /**
     * Holds the Windows file name by default, and the init block swaps it on Linux.
     */
    var goBinary = File(binaryDir(), "TorneTorRunner.exe").absolutePath
    var logFile = File(binaryDir(), "log.txt").absolutePath
    var isLinux = false

    init {
        isLinux = System.getProperty("os.name").startsWith("Linux")
        if (isLinux)
            goBinary = File(binaryDir(), "TorneTorRunner").absolutePath
    }

    fun start() {
        // A missing helper is only reported, and start continues anyway.
        if (!File(goBinary).exists()) {
            val msg = "Tunnel helper not found."
            System.err.println(msg)
            try {
                // The dialog can throw where no display is available, so the error is swallowed
                // after the stderr message.
                JOptionPane.showMessageDialog(null, msg, "IO Vpn", JOptionPane.ERROR_MESSAGE)
            } catch (_: Exception) {
            }
        }

        ctl.start(this)
        // Stops the controller on JVM exit too, including the exitProcess in restart().
        Runtime.getRuntime().addShutdownHook(Thread {
            runCatching { ctl.stop() }
        })

        UiState.platformBridge = this

        // Blocks so settings are loaded before the window first composes.
        runBlocking {
            initSettings()
        }

        // With exitProcessOnExit false, application returns when the window closes, so the stopVpn
        // below still runs.
        application(exitProcessOnExit = false) {
            applicationScope = this
            val icon = painterResource("ic_launcher.ico")
            Window(
                onCloseRequest = ::onClose,
                title = "IO Vpn",
                icon = icon,
                state = rememberWindowState(width = 380.dp, height = 700.dp),
                resizable = true) {
                main()
            }
        }

        // Uses callback, so init() must have been called before the window closed.
        stopVpn()
    }

    private fun onClose() {
        applicationScope.exitApplication()
    }

    override fun connectToVpn(fromTile: Boolean) {
        callback.onStateChange(ConnectionState.Connecting)
        // The UI falls back to Disconnected when there is no server or the session token is empty.
        Config.getSelectedServer { server ->
            if (server != null && Config.session.token != "") {
                startVpn(server, Config.session.token)
            } else {
                callback.onStateChange(ConnectionState.Disconnected)
            }
        }
    }

    fun startVpn(server: Server, token: String) {
        this.token = token
        selectedServer = server
        autoConnect = true
        // While the elevated helper runs (on Windows, once it has been launched), later connects
        // skip straight to ready() instead of launching it again.
        if (isAdmin) {
            ready()
        } else {
            ctl.stop()
            try {
                // Set before the launch, as a pkexec that ends at once clears it within the call.
                isAdmin = true
                if (isLinux)
                    // pkexec ends with the helper, or at once when its prompt is refused.
                    RunAsAdmin.executeAsRoot(goBinary, Config.isDebug, ctl.listenerPort(), logFile).onExit().thenRun {
                        isAdmin = false
                        callback.onStateChange(ConnectionState.Disconnected)
                    }
                else
                    RunAsAdmin.executeAsAdministrator(goBinary, Config.isDebug, ctl.listenerPort(), logFile)
            } catch (e: Exception) {
                isAdmin = false
                e.printStackTrace()
                callback.onStateChange(ConnectionState.Disconnected)
            }
        }
    }

    /**
     * Chains two controller calls, and both must return code 200 to reach Connected. For example,
     * a loadSetup returning 500 reports Disconnected and issues tunnelDown without waiting for its
     * result.
     */
    override fun ready() {
        if (autoConnect) {
            ctl.loadSetup(selectedServer) { code, s ->
                if (code == 200) {
                    ctl.tunnelUp("") { c, er ->
                        if (c == 200) {
                            callback.onStateChange(ConnectionState.Connected)
                        } else {
                            println("tunnel error: $er")
                            callback.onStateChange(ConnectionState.Disconnected)
                            ctl.tunnelDown { _, _ -> }
                        }
                    }
                } else {
                    println("connection error: $s")
                    callback.onStateChange(ConnectionState.Disconnected)
                    ctl.tunnelDown { _, _ -> }
                }
            }
        }
    }

    override fun stopVpn() {
        callback.onStateChange(ConnectionState.Disconnecting)
        // Reports Disconnected once tunnelDown calls back, whatever code it returns.
        ctl.tunnelDown { _, _ ->
            callback.onStateChange(ConnectionState.Disconnected)
        }
    }

    override fun init(callback: BridgeCallback) {
        this.callback = callback
    }

    override fun startAndroidNative() {
        TODO("Not yet implemented")
    }

    override fun onStartedListener() {
        // Starts the helper without elevation and hands it the controller's listener port.
        RunAsAdmin.executeNormal(goBinary, Config.isDebug, ctl.listenerPort())
    }

    override fun statistic(
        up: Long,
        down: Long,
        totalUp: Long,
        totalDown: Long
    ) {
        // Statistics can arrive before init() has set the callback, so they are dropped until
        // then.
        if (::callback.isInitialized)
            callback.statistic(up, down, totalUp, totalDown)
    }

    private fun binaryDir(): String {
        val rootDir = System.getProperty("compose.application.resources.dir")
        return File(rootDir).absolutePath
    }

    override fun deviceFingerprint(res: (String) -> Unit) {
        // Asks the helper for "fingerprint". Any code other than 200 falls back to the platform()
        // string.
        ctl.call(1000, { code, s ->
            if (code == 200) {
                res(s)
            } else {
                res(platform())
            }
        }, "fingerprint")
    }

    override fun pickImage(res: (String, String) -> Unit) {
    }

    override fun restart() {
        exitProcess(0)
    }

    override fun platform() = (System.getProperty("os.name") ?: "")
        .lowercase().let { os ->
            when {
                os.contains("win") -> "windows"
                os.contains("mac") -> "mac"
                else -> "linux"
            }
        }

    override fun name(): String {
        val environment: Map<String, String> = System.getenv()
        // Prefers COMPUTERNAME, then HOSTNAME, then "Unknown". The result reads
        // os.name>os.version>os.arch>device.
        val device: String = if (environment.containsKey("COMPUTERNAME")) {
            environment["COMPUTERNAME"]!!
        } else if (environment.containsKey("HOSTNAME")) {
            environment["HOSTNAME"]!!
        } else {
            "Unknown"
        }
        return System.getProperty("os.name") + ">" + System.getProperty("os.version") + ">" + System.getProperty("os.arch") + ">" + device
    }

    override fun shareLog() {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
            // Opens the folder holding the log rather than the log file itself.
            Desktop.getDesktop().open(File(logFile).parentFile)
    }

    override fun copyToClipboard(content: String) {
        val stringSelection = StringSelection(content)
        val clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // The selection object is also passed as its own clipboard owner.
        clipboard.setContents(stringSelection, stringSelection)
    }

    override fun getConnOrigin(
        ipProto: String,
        srcIp: String,
        srcPort: String,
        dstIp: String,
        dstPort: String
    ): String = ""

    override fun openLink(link: String) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            Desktop.getDesktop().browse(URI(link))
    }

    override fun getController(): TunnelController = ctl

    override fun getCrashes(): MutableList<String> {
        val crashes = mutableListOf<String>()
        try {
            val f = File(logFile)
            if (!f.exists())
                return crashes
            // A log over 10MB is cut to its last 5MB. For example, a 12MB file loses its first 7MB
            // before it is scanned.
            if (f.length() > 10 * 1024 * 1024 /* 10MB */)
                trimFileStart(logFile, f.length() - 5 * 1024 * 1024)
            // ISO-8859-1 maps each byte to one char, so match positions are file offsets.
            val text = f.readText(Charsets.ISO_8859_1)
            val needle = "panic:"
            val buff = ByteArray(10000)
            // collect the log text surrounding each panic
            Pattern.compile(needle).matcher(text).results().forEach {
                // A fresh stream per match means available() gives the full file length, which
                // caps the window's end.
                val ir = FileInputStream(logFile)
                // A match at offset 2000 gives start 0 and end 5006, so 5006 bytes are read.
                val start = maxOf(0, it.start() - 6000).toLong()
                val end = minOf(ir.available(), it.end() + 3000)
                ir.skip(start)
                val n = ir.read(buff, 0, (end - start).toInt())
                // Only the n bytes actually read are decoded, using the platform default charset.
                crashes.add(String(buff.slice(0..<n).toByteArray()))
                ir.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return crashes
    }

    /*
    Protected App
     */

    override fun readConfigFile(buff: ByteArray): Int = 0

    override fun upsertUsage(
        packageName: String,
        upBytes: Long,
        downBytes: Long
    ) {
        TODO("Not yet implemented")
    }

    override fun db(): DatabaseDao {
        TODO("Not yet implemented")
    }

    /**
     * Copies everything after bytesToTrim into a ".temp" sibling, then replaces the original with
     * it. If the delete fails, the original stays untouched and the temp file remains.
     */
    fun trimFileStart(filePath: String, bytesToTrim: Long) {
        val originalFile = File(filePath)
        val tempFile = File("$filePath.temp")

        RandomAccessFile(originalFile, "r").use { reader ->
            reader.seek(bytesToTrim)
            // Starting at the seeked pointer, the count length − bytesToTrim copies exactly the
            // remaining tail.
            FileOutputStream(tempFile).use { writeStream ->
                reader.channel.transferTo(reader.filePointer, reader.length() - bytesToTrim, writeStream.channel)
            }
        }

        if (originalFile.delete())
            tempFile.renameTo(originalFile)
    }
}
