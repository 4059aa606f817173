package io.github.cylalio.dfx.rsocket

import io.rsocket.Payload
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/** Sends each [Payload] on to the [producerScope] of the request stream. */
internal class RSocketWorkerRequestHandlerRequestStreamSendClosure(
  private val producerScope: ProducerScope<Payload>
) : FlowCollector<Payload> {

  override suspend fun emit(value: Payload) {
    // Suspends while the producer's buffer is full, so a slow requester holds back the transform.
    producerScope.send(value)
  }
}
