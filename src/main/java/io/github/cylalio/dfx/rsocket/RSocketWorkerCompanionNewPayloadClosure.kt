package io.github.cylalio.dfx.rsocket

import io.netty.buffer.ByteBuf
import io.rsocket.Payload
import io.rsocket.util.ByteBufPayload
import kotlinx.coroutines.CoroutineScope

/** Composes the [byteBuf] to a [Payload] with routing metadata for the [route], if any. */
internal class RSocketWorkerCompanionNewPayloadClosure(
  private val byteBuf: ByteBuf,
  private val route: String?,
) : suspend (CoroutineScope) -> Payload {

  /**
   * A null route leaves the metadata null.
   */
  override suspend fun invoke(scope: CoroutineScope): Payload =
    ByteBufPayload.create(
      byteBuf,
      route?.let { RSocketWorker.newRoutingMetadata(it).content },
    )
}
