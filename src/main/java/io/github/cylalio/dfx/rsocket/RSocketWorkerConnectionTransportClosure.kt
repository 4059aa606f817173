/*
 * Each invocation returns a new TCP client transport for the address fixed at construction, used
 * to connect a worker client.
 */
package io.github.cylalio.dfx.rsocket

import io.rsocket.transport.ClientTransport
import io.rsocket.transport.netty.client.TcpClientTransport
import java.net.InetSocketAddress

/** Returns a `TCP` [ClientTransport] for [address]. */
internal class RSocketWorkerConnectionTransportClosure(private val address: InetSocketAddress) : () -> ClientTransport {

    override fun invoke(): ClientTransport = TcpClientTransport.create(address)
}
