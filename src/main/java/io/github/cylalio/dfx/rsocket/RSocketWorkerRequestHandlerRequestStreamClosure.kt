package io.github.cylalio.dfx.rsocket

import io.github.cylalio.dfx.util.deserialize
import io.rsocket.Payload
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

/**
 * Transforms an incoming [Payload] that contains a partial work unit.
 * @param payload the incoming [Payload] that contains the partial work unit.
 * @param handler the [RSocketWorker.RequestHandler] that contains the [ClassLoader] to
 *   deserialize any data from the [Payload]
 * @param transform is the function that transforms the partial work unit.
 */
internal class RSocketWorkerRequestHandlerRequestStreamClosure(
  private val payload: Payload,
  private val handler: RSocketWorker.RequestHandler,
  private val transform: (Any) -> Flow<Any>
) : suspend (ProducerScope<Payload>) -> Unit {

  /** @param producerScope the [ProducerScope] that is used to emit the results. */
  override suspend fun invoke(producerScope: ProducerScope<Payload>) {
    // Get the route that identifies the partial work unit.
    when (RSocketWorker.route(payload)) {
      // Handle a value to transform.
      "transform-value" -> {
        // Get the serialized partial work unit.
        val buf = payload.sliceData()
        // Deserialize the partial work unit.
        val value = buf.deserialize(handler.classLoader)
        RSocketWorker.LOGGER.debug("Transforming value {}", value)
        // Results are sent one at a time, as transform emits them: each passes through the
        // serialize closure, is wrapped in a Payload and sent through producerScope. This call
        // suspends until the transformed flow completes.
        TransformedFlow(RSocketWorkerRequestHandlerRequestStreamSerializeClosure(transform(value)))
          .collect(RSocketWorkerRequestHandlerRequestStreamSendClosure(producerScope))
        // Runs only after every result has been sent. An exception from transform or from a send
        // skips this line.
        RSocketWorker.LOGGER.debug("Transformed value {}", value)
      }

      // Otherwise an unexpected route has been sent.
      else -> error("Received unexpected route")
    }
  }
}
