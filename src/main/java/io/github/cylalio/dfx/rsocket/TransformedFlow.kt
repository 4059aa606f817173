package io.github.cylalio.dfx.rsocket

import io.rsocket.Payload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each serialized value of [upstream] to a [Payload]. */
internal class TransformedFlow(
  private val upstream: Flow<*>
): Flow<Payload> {

  override suspend fun collect(collector: FlowCollector<Payload>) {
    // Upstream's element type is unknown, so elements are taken as Any?. The collector does the
    // cast for each element.
    upstream.collect(TransformedFlowCollector<Any?>(collector))
  }
}
