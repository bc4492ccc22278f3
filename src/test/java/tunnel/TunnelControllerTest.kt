/*
 * Exercises both failure codes of TunnelController.call, using a plain socket connected as the
 * helper.
 */
package tunnel

import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TunnelControllerTest {
    @Test
    fun callWithoutHelperGives503AndWithASilentOne408() {
        val connected = CountDownLatch(1)
        val ctl = TunnelController()
        ctl.start(object : TunnelEventListener {
            override fun ready() = connected.countDown()
            override fun onStartedListener() {}
            override fun statistic(up: Long, down: Long, totalUp: Long, totalDown: Long) {}
        })
        val codes = LinkedBlockingQueue<Int>()
        // No helper has connected, so the write fails and 503 arrives at once.
        ctl.call(100, { code, _ -> codes.put(code) }, "fingerprint")
        assertEquals(503, codes.poll(1, SECONDS))

        Socket(InetAddress.getLoopbackAddress(), ctl.listenerPort()).use {
            // Waiting for ready ensures the peer is set; otherwise the call might still see none
            // and give 503.
            assertTrue(connected.await(5, SECONDS))
            // The socket never answers, so the 100 ms timer gives 408.
            ctl.call(100, { code, _ -> codes.put(code) }, "fingerprint")
            assertEquals(408, codes.poll(5, SECONDS))
        }
    }
}
