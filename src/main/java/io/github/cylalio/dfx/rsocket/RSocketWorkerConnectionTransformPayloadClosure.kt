package io.github.cylalio.dfx.rsocket

import io.netty.buffer.ByteBuf
import io.rsocket.Payload
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a payload from the serialized [ByteBuf], tagged with "transform-value".
 *
 * @return the built payload.
 */
internal class RSocketWorkerConnectionTransformPayloadClosure(
    private val serialized: ByteBuf,
) : suspend (CoroutineScope) -> Payload {

  /**
   * The scope is unused, and each call builds a new payload from the same serialized buffer.
   */
  override suspend fun invoke(scope: CoroutineScope): Payload =
      RSocketWorker.newPayload(serialized, "transform-value")
}
