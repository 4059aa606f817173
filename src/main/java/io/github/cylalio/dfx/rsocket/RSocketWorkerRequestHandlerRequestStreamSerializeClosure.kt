package io.github.cylalio.dfx.rsocket

import io.github.cylalio.dfx.util.serialize
import io.netty.buffer.ByteBuf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Serializes each value of the [upstream] transform before sending it downstream. */
internal class RSocketWorkerRequestHandlerRequestStreamSerializeClosure(
    private val upstream: Flow<Any>,
) : Flow<ByteBuf> {

  override suspend fun collect(collector: FlowCollector<ByteBuf>) {
    // Values are serialized one at a time, in the upstream order.
    upstream.collect { value -> collector.emit(value.serialize()) }
  }
}
