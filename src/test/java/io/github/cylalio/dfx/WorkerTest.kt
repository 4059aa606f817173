/*
 * Tests the RSocket worker from end to end over local TCP: results streaming back in order,
 * acceptance of only the configured bearer token, keeping shipped files inside the handler's
 * directory, and releasing the port on stop. Each test starts and stops its own worker on a port
 * that the OS reported as free.
 */
package io.github.cylalio.dfx

import io.github.cylalio.dfx.rsocket.RSocketWorker
import io.github.cylalio.dfx.util.Resource
import io.github.cylalio.dfx.util.serialize
import io.netty.buffer.ByteBufAllocator
import io.rsocket.core.RSocketConnector
import io.rsocket.exceptions.RejectedSetupException
import io.rsocket.metadata.AuthMetadataCodec
import io.rsocket.transport.netty.client.TcpClientTransport
import io.rsocket.util.ByteBufPayload
import io.rsocket.util.EmptyPayload
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.io.path.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import reactor.core.publisher.Flux

class WorkerTest {

    /**
     * The OS picks a free port, and the socket is closed at once so that the worker can bind the
     * port.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Test
    fun `distributes a transform and streams its results back in order`() = runBlocking {
        val worker = newWorker(port).apply { start() }
        // Each input yields its reversed and its upper-case form, and the inputs keep their order.
        val results = flowOf("ab", "cd", "ef")
            .distribute(InetSocketAddress("localhost", port)) { value -> flowOf(value.reversed(), value.uppercase()) }
            .toList()
        worker.stop()
        // "ab" gives "ba" then "AB", followed by the results for "cd" and "ef" in the same way.
        assertEquals(listOf("ba", "AB", "dc", "CD", "fe", "EF"), results)
    }

    @Test
    fun `accepts only the bearer token that dfx_token sets`() = runBlocking {
        // Set before start, so the worker expects "secret".
        System.setProperty("dfx.token", "secret")
        val worker = newWorker(port).apply { start() }
        // The client presents the default token, which no longer matches.
        val metadata = AuthMetadataCodec.encodeBearerMetadata(ByteBufAllocator.DEFAULT, "dfx-worker".toCharArray())
        val setup = ByteBufPayload.create(UUID.randomUUID().serialize(), metadata)
        val socket = RSocketConnector.create().setupPayload(setup).connect(TcpClientTransport.create(port)).block()!!
        // The test expects the rejection on the first request rather than on connect.
        val error = assertFailsWith<RejectedSetupException> { socket.requestResponse(EmptyPayload.INSTANCE).block() }
        // This client runs in the same JVM while dfx.token is "secret", so its token is expected
        // to be accepted.
        val results = flowOf("ab").distribute(InetSocketAddress("localhost", port)) { value -> flowOf(value.reversed()) }
        // Captured so that the worker is stopped and the property cleared before any assertion
        // fails.
        val accepted = runCatching { results.toList() }
        worker.stop()
        // Restores the default token for later tests.
        System.clearProperty("dfx.token")
        assertContains(error.message!!, "invalid token")
        assertEquals(listOf("ba"), accepted.getOrThrow())
    }

    @Test
    fun `keeps shipped resources inside the worker's directory`() = runBlocking {
        // Built directly, without a server, so it creates a real temporary directory.
        val handler = RSocketWorker.RequestHandler(UUID.randomUUID())
        val outside = Path(System.getProperty("java.io.tmpdir"), "dfx-outside-${UUID.randomUUID()}.class")
        // The handler's directory also lives in java.io.tmpdir, so "../" points at a file beside
        // it, outside the directory.
        val resource = Resource("../${outside.name}", byteArrayOf(1)).serialize()
        val payload = RSocketWorker.newPayload(resource, "initialize-resource-context")
        // The failed startsWith check throws inside the channel, and blockLast rethrows it here.
        val written = runCatching { handler.requestChannel(Flux.just(payload)).blockLast() }
        handler.dispose()
        assertTrue(written.isFailure)
        // deleteIfExists returns false because the file was never written.
        assertFalse(outside.deleteIfExists())
    }

    @Test
    fun `frees the port on stop`() {
        newWorker(port).apply { start() }.stop()
        Thread.sleep(100) // NIO closes a selected listening socket at the event loop's next turn
        // Connecting must fail once the listening socket is gone.
        assertFails { TcpClientTransport.create(port).connect().block() }
    }
}
