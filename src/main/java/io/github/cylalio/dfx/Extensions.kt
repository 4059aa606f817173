package io.github.cylalio.dfx

import java.io.Serializable
import java.net.InetSocketAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion

/**
 * Offloads a [transform] lambda to a remote worker.
 *
 * @param remoteWorker The [InetSocketAddress] of the remote worker.
 * @param transform Flow transformation to apply.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified In : Serializable, reified Out : Serializable> Flow<In>.distribute(
    remoteWorker: InetSocketAddress,
    noinline transform: (value: In) -> Flow<Out>
): Flow<Out> {
    // The connection works on untyped values; results are narrowed back to Out below
    val connection = newWorkerConnection(remoteWorker, transform as (Any) -> Flow<Any>)
    // Closing runs when upstream ends, fails or is cancelled, after each value's results are
    // handled one at a time. Stages above flowOn run on IO; results not of type Out are silently
    // dropped.
    return buffer().onCompletion { connection.close() }
        .flatMapConcat(connection::transform)
        .flowOn(Dispatchers.IO)
        .mapNotNull { it as? Out }
}
