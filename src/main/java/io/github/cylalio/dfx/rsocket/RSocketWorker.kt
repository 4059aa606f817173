/*
 * Runs an RSocket server that gives each client connection its own temporary class directory,
 * writes the class files the client ships into it, loads the client's transform from them and
 * streams the transform's serialized results back. It also provides the client side of that
 * exchange. The server is built in start: the setup acceptor authenticates and then creates one
 * RequestHandler per connection. On that handler, a request channel delivers resources and then
 * the transform, each request stream runs the transform on one value, and dispose cleans up when
 * the connection closes. Connection mirrors this from the client, connecting lazily and decoding
 * each response. start must run before stop.
 */
package io.github.cylalio.dfx.rsocket

import io.github.cylalio.dfx.Worker
import io.github.cylalio.dfx.util.Resource
import io.github.cylalio.dfx.util.deserialize
import io.github.cylalio.dfx.util.serialize
import io.netty.buffer.ByteBuf
import io.rsocket.ConnectionSetupPayload
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.core.RSocketServer
import io.rsocket.metadata.RoutingMetadata
import java.net.InetSocketAddress
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.UUID
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.reactor.flux
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.runBlocking
import org.reactivestreams.Publisher
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/** A [Worker] that serves remote transformations over RSocket on [port]. */
internal class RSocketWorker(private val port: Int) : Worker {

    companion object {

        val LOGGER: Logger = LoggerFactory.getLogger(RSocketWorker::class.java)

        /** The bearer token that a client sets up its connection with, from the `dfx.token` system property. */
        val TOKEN get() = System.getProperty("dfx.token", "dfx-worker").toCharArray()

        /**
         * The test builds its channel messages with this, passing a route such as
         * "initialize-resource-context".
         */
        suspend fun newPayload(byteBuf: ByteBuf, route: String? = null): Payload =
            coroutineScope(RSocketWorkerCompanionNewPayloadClosure(byteBuf, route))

        suspend fun newSetupPayload(uuid: UUID): Payload =
            coroutineScope(RSocketWorkerCompanionNewSetupPayloadClosure(uuid))

        suspend fun newRoutingMetadata(route: String): RoutingMetadata =
            coroutineScope(RSocketWorkerCompanionNewRoutingMetadataClosure(route))

        suspend fun route(payload: Payload): String = coroutineScope(RSocketWorkerCompanionRouteClosure(payload))

        suspend fun authenticate(setupPayload: ConnectionSetupPayload) =
            coroutineScope(RSocketWorkerCompanionAuthenticateClosure(setupPayload))
    }

    /**
     * Invoked once in start to get the transport that the server binds to.
     */
    private val transportInitializer = RSocketWorkerTransportClosure(port)

    /**
     * Set only by start, so calling stop before start fails with
     * UninitializedPropertyAccessException.
     */
    private lateinit var job: Job

    /** Binds the server, then keeps it until [stop] cancels its [job], entered at once so that it always disposes it. */
    override fun start() {
        // block() waits until the port is bound, so start returns only once the server is
        // listening or the bind has failed.
        val server = RSocketServer.create { setup, _ ->
            mono {
                // If this throws, the mono fails before RequestHandler is built, so a rejected
                // setup never creates a temporary directory.
                authenticate(setup)
                // The setup data must be a serialized UUID, as the tests send, and it becomes part
                // of the handler's directory name.
                RequestHandler(setup.sliceData().deserialize() as UUID)
            }
        }.bind(transportInitializer()).block()!!
        // A job cancelled before its first dispatch never runs its body and would skip the
        // finally, leaving the server bound.
        job = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                server.dispose()
                // Waits until the channel has really closed, so stop returns only after the port
                // is released.
                server.onClose().block()
            }
        }
        LOGGER.info("Worker serving on port {}", port)
    }

    /**
     * runBlocking makes the caller wait for the closure on job.
     */
    override fun stop() = runBlocking(block = RSocketWorkerStopClosure(job))

    /** Handles the requests of one connection, loading the classes that its client shipped. */
    internal class RequestHandler(uuid: UUID) : RSocket {

        // Normalized so that the startsWith check on each resource compares two normalized paths.
        private val directory = Files.createTempDirectory("dfx-$uuid-").normalize()

        // A shipped file at a/b/C.class under directory loads as class a.b.C. The worker's own
        // loader is the parent, so shared types such as Resource come from the worker itself.
        val classLoader = URLClassLoader(arrayOf(directory.toUri().toURL()), RSocketWorker::class.java.classLoader)

        val threads = Runtime.getRuntime().availableProcessors()

        // Built from this handler and closed again in dispose.
        private val dispatcher = RSocketWorkerRequestHandlerDispatcherClosure(this)()

        // Read when requestStream is called, so a stream request before an "initialize-transform"
        // message fails.
        private lateinit var transform: (Any) -> Flow<Any>

        /** Takes the client's resources and then its transform. */
        @Suppress("UNCHECKED_CAST")
        override fun requestChannel(payloads: Publisher<Payload>): Flux<Payload> = flux(dispatcher) {
            // Messages are handled in arrival order, and the transform can only be deserialized
            // once the class files it needs have been written.
            payloads.asFlow().collect { payload ->
                when (route(payload)) {
                    "initialize-resource-context" -> {
                        val resource = payload.sliceData().deserialize(classLoader) as Resource
                        // With directory /tmp/dfx-u-1, the path "../x.class" normalizes to
                        // /tmp/x.class, which fails the check below.
                        val file = directory.resolve(resource.path).normalize()
                        check(file.startsWith(directory)) { "Received resource outside the class directory" }
                        // Creates package folders such as a/b for a/b/C.class before writing.
                        file.createParentDirectories().writeBytes(resource.data)
                    }
                    "initialize-transform" ->
                        transform = payload.sliceData().deserialize(classLoader) as (Any) -> Flow<Any>
                    else -> error("Received unexpected route")
                }
            }
        }

        // Each value's results are produced on this handler's dispatcher.
        override fun requestStream(payload: Payload): Flux<Payload> =
            flux(dispatcher, RSocketWorkerRequestHandlerRequestStreamClosure(payload, this, transform))

        /** Called when the connection closes. */
        override fun dispose() {
            dispatcher.close()
            classLoader.close()
            // Deleted last, after the loader that reads from it has been closed.
            directory.toFile().deleteRecursively()
        }
    }

    /** A client connection to the worker at [address] that runs [transform] there. */
    internal class Connection(address: InetSocketAddress, transform: (Any) -> Flow<Any>) : Worker.Connection {

        /**
         * No connection is opened until the first transform call.
         */
        private val client = lazy(RSocketWorkerConnectionRSocketClientClosure(transform, RSocketWorkerConnectionTransportClosure(address)))

        override suspend fun transform(value: Any): Flow<Any> {
            val payload = coroutineScope(RSocketWorkerConnectionTransformPayloadClosure(value.serialize()))
            // Sends the one serialized value and receives the transform's results as a stream of
            // payloads.
            val responses = client.value.requestStream(Mono.just(payload)).asFlow()
            return RSocketWorkerConnectionTransformInlinedMapClosure2(RSocketWorkerConnectionTransformInlinedMapClosure(responses))
        }

        override fun close() {
            // Disposes only an opened client, so closing an unused connection never connects.
            if (client.isInitialized()) client.value.dispose()
        }
    }
}
