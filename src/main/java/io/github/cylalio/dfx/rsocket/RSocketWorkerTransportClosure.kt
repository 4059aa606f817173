/*
 * Each invocation returns a new TCP server transport on the fixed port, whose Closeable result
 * lets the started server be stopped.
 */
package io.github.cylalio.dfx.rsocket

import io.rsocket.Closeable
import io.rsocket.transport.ServerTransport
import io.rsocket.transport.netty.server.TcpServerTransport

/** Returns a `TCP` [ServerTransport] on [port]. */
internal class RSocketWorkerTransportClosure(private val port: Int) : () -> ServerTransport<out Closeable> {

    override fun invoke(): ServerTransport<out Closeable> = TcpServerTransport.create(port)
}
