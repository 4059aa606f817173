/*
 * Recovers a route string from a payload's routing metadata, reversing the tag split made when the
 * metadata was created.
 */
package io.github.cylalio.dfx.rsocket

import io.netty.buffer.Unpooled
import io.rsocket.Payload
import io.rsocket.metadata.RoutingMetadata
import kotlinx.coroutines.CoroutineScope

/** Returns the route of the [payload]. */
internal class RSocketWorkerCompanionRouteClosure(
    private val payload: Payload
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        val routingMetadata = RoutingMetadata(Unpooled.wrappedBuffer(payload.metadata))
        // Tags are joined with no separator, so 255-character chunks reassemble into the original
        // route.
        return routingMetadata.joinToString("")
    }
}
