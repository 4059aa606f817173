package io.github.cylalio.dfx.rsocket

import io.netty.buffer.ByteBuf
import io.rsocket.Payload
import kotlinx.coroutines.flow.FlowCollector

/** Wraps each serialized value in a [Payload] before passing it on to [downstream]. */
internal class TransformedFlowCollector<T>(
  private val downstream: FlowCollector<Payload>
): FlowCollector<T> {

  override suspend fun emit(value: T) {
    // Every upstream element must already be a ByteBuf. Anything else throws ClassCastException
    // here and ends the collection.
    downstream.emit(RSocketWorker.newPayload(value as ByteBuf))
  }
}
