package io.github.cylalio.dfx.rsocket

import io.github.cylalio.dfx.util.serialize
import io.rsocket.Payload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emit the initialization stream of [payloads] followed by a payload containing the serialized [transform].
 */
internal class RSocketWorkerConnectionRSocketClientInitializationClosure(
    private val payloads: Flow<Payload>,
    private val transform: (Any) -> Flow<Any>,
) : suspend (FlowCollector<Payload>) -> Unit {

    /**
     * The order matters: the worker deserializes the transform with a loader that must already
     * hold the shipped classes.
     */
    override suspend fun invoke(collector: FlowCollector<Payload>) {
        /* Emit all contextual data from the user, e.g. resources needed for the transformation. */
        collector.emitAll(payloads)

        /* Construct the last payload containing the distributed transform instance. */
        val buf = transform.serialize()
        // The route must match the one that RequestHandler sets transform from.
        collector.emit(RSocketWorker.newPayload(buf, "initialize-transform"))
    }
}
