package io.github.cylalio.dfx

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
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class WorkerTest {

    private val port = ServerSocket(0).use { it.localPort }

    @Test
    fun `distributes a transform and streams its results back in order`() = runBlocking {
        val worker = newWorker(port).apply { start() }
        val results = flowOf("ab", "cd", "ef")
            .distribute(InetSocketAddress("localhost", port)) { value -> flowOf(value.reversed(), value.uppercase()) }
            .toList()
        worker.stop()
        assertEquals(listOf("ba", "AB", "dc", "CD", "fe", "EF"), results)
    }

    @Test
    fun `rejects a setup with another bearer token`() = runBlocking {
        val worker = newWorker(port).apply { start() }
        val metadata = AuthMetadataCodec.encodeBearerMetadata(ByteBufAllocator.DEFAULT, "other".toCharArray())
        val setup = ByteBufPayload.create(UUID.randomUUID().serialize(), metadata)
        val socket = RSocketConnector.create().setupPayload(setup).connect(TcpClientTransport.create(port)).block()!!
        val error = assertFailsWith<RejectedSetupException> { socket.requestResponse(EmptyPayload.INSTANCE).block() }
        worker.stop()
        assertContains(error.message!!, "invalid token")
    }

    @Test
    fun `frees the port on stop`() {
        newWorker(port).apply { start() }.stop()
        Thread.sleep(100) // NIO closes a selected listening socket at the event loop's next turn
        assertFails { TcpClientTransport.create(port).connect().block() }
    }
}
