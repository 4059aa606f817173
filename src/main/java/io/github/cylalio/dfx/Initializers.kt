package io.github.cylalio.dfx

import io.github.cylalio.dfx.rsocket.RSocketWorker

import java.net.InetSocketAddress

import kotlinx.coroutines.flow.Flow

/**
 * Creates a [Worker] that serves remote transformations.
 *
 * @param port The port that the worker will be exposed on.
 */
fun newWorker(port: Int): Worker = RSocketWorker(port)

/**
 * Published so the public inline distribute, inlined into callers' code, can call this internal
 * function.
 */
@PublishedApi
internal fun newWorkerConnection(
    address: InetSocketAddress,
    transform: (value: Any) -> Flow<Any>
): Worker.Connection = RSocketWorker.Connection(address, transform)
