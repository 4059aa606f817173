package io.github.cylalio.dfx.rsocket

import io.rsocket.Payload
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/** Creates a setup [Payload] with a random [UUID] in order to setup an RSocket connection. */
internal class RSocketWorkerConnectionRSocketClientSetupPayloadClosure : suspend (CoroutineScope) -> Payload {

    /**
     * A new UUID per connection gives each worker-side handler its own directory.
     */
    override suspend fun invoke(scope: CoroutineScope): Payload {
        return RSocketWorker.newSetupPayload(UUID.randomUUID())
    }
}
