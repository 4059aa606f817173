/*
 * Turns a flow of byte buffers into a flow of objects by deserializing each buffer as it is
 * collected, keeping upstream order.
 */
package io.github.cylalio.dfx.rsocket

import io.github.cylalio.dfx.util.deserialize
import io.netty.buffer.ByteBuf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Deserializes each upstream [ByteBuf] before sending it downstream. */
class RSocketWorkerConnectionTransformInlinedMapClosure2(
    private val upstream: Flow<ByteBuf>,
) : Flow<Any> {

  override suspend fun collect(collector: FlowCollector<Any>) {
    // Nothing upstream is read or deserialized until this flow is collected.
    upstream.collect { data -> collector.emit(data.deserialize()) }
  }
}
