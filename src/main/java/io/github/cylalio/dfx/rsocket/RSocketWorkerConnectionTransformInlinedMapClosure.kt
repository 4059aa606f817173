package io.github.cylalio.dfx.rsocket

import io.netty.buffer.ByteBuf
import io.rsocket.Payload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream [Payload] to a slice of its data. */
class RSocketWorkerConnectionTransformInlinedMapClosure(
    private val upstream: Flow<Payload>,
) : Flow<ByteBuf> {

  /**
   * The emitted slice shares the payload's memory, so downstream must use it before the payload is
   * released.
   */
  override suspend fun collect(collector: FlowCollector<ByteBuf>) {
    upstream.collect { payload -> collector.emit(payload.sliceData()) }
  }
}
