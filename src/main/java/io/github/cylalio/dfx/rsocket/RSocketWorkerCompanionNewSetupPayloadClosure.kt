/*
 * Builds a client setup payload: bearer auth metadata holding RSocketWorker.TOKEN, which the
 * authenticate closure checks, and data holding the serialized uuid.
 */
package io.github.cylalio.dfx.rsocket

import io.github.cylalio.dfx.util.serialize
import io.netty.buffer.ByteBufAllocator
import io.rsocket.Payload
import io.rsocket.metadata.AuthMetadataCodec
import io.rsocket.util.ByteBufPayload
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/** Creates a [Payload] in order to setup an RSocket connection. */
internal class RSocketWorkerCompanionNewSetupPayloadClosure(
    private val uuid: UUID
) : suspend (CoroutineScope) -> Payload {

    override suspend fun invoke(scope: CoroutineScope): Payload {
        // The buffer comes from the default allocator and is handed straight to the payload as its
        // metadata.
        val authMetadata = AuthMetadataCodec.encodeBearerMetadata(ByteBufAllocator.DEFAULT, RSocketWorker.TOKEN)
        val data = uuid.serialize()
        return ByteBufPayload.create(data, authMetadata)
    }
}
