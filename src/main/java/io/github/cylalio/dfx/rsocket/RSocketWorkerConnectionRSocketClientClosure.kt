package io.github.cylalio.dfx.rsocket

import io.github.cylalio.dfx.util.useSystemResource
import io.rsocket.core.RSocketClient
import io.rsocket.transport.ClientTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking

/**
 * Builds the [RSocketClient] for the [transform], using the system resources found for the
 * compiled class file of the [transform].
 */
internal class RSocketWorkerConnectionRSocketClientClosure(
    private val transform: (Any) -> Flow<Any>,
    private val transportInitializer: () -> ClientTransport,
) : () -> RSocketClient {

  /**
   * Collects the resources of the [transform] class, then connects the client on [Dispatchers.IO].
   *
   * @return the connected [RSocketClient].
   */
  override fun invoke(): RSocketClient {

    // The class of the lambda itself, whose file is shipped first.
    val className = transform::class.java.name

    // For example, a.b.C becomes a/b/C.class. Resources that are empty yield null and are dropped,
    // and the files are read on Dispatchers.IO.
    val initialization =
        flowOf(className.replace('.', '/') + ".class")
            .flatMapConcat(RSocketWorkerConnectionRSocketClientDependenciesClosure())
            .mapNotNull { dependency ->
              useSystemResource(
                  dependency, RSocketWorkerConnectionRSocketClientResourcePayloadClosure(dependency))
            }
            .flowOn(Dispatchers.IO)
            .let { payloads ->
              flow(RSocketWorkerConnectionRSocketClientInitializationClosure(payloads, transform))
            }

    // Blocks the thread that first reads the lazy client until the worker has taken every resource
    // and the transform.
    return runBlocking(
        Dispatchers.IO,
        RSocketWorkerConnectionRSocketClientConnectClosure(transportInitializer, initialization))
  }
}
