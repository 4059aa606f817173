/*
 * Connects to a remote worker and initializes it. The connector carries a setup payload built by
 * the setup-payload closure. The initialization flow is then streamed over one request channel,
 * and the client is returned only after that channel completes.
 */
package io.github.cylalio.dfx.rsocket

import io.rsocket.Payload
import io.rsocket.core.RSocketClient
import io.rsocket.core.RSocketConnector
import io.rsocket.transport.ClientTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactive.asPublisher
import kotlinx.coroutines.reactive.collect
import kotlinx.coroutines.reactor.mono

internal class RSocketWorkerConnectionRSocketClientConnectClosure(
    private val transportInitializer: () -> ClientTransport,
    private val initialization: Flow<Payload>,
) : suspend (CoroutineScope) -> RSocketClient {

    override suspend fun invoke(scope: CoroutineScope): RSocketClient {
        val setupPayload = mono(block = RSocketWorkerConnectionRSocketClientSetupPayloadClosure())

        val connector = RSocketConnector.create()
            .setupPayload(setupPayload)

        val client = RSocketClient.from(connector.connect(transportInitializer()))

        // Suspends until the remote side completes the channel, so callers never get an
        // uninitialized client; a channel error is thrown from here instead.
        client.requestChannel(initialization.asPublisher())
            .collect { /* Drain the responses until the remote worker completes the channel. */ }

        RSocketWorker.LOGGER.debug("Initialized client connection to remote worker")

        return client
    }
}
