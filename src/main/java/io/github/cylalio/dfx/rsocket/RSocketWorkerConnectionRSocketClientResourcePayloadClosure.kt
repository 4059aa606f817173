/*
 * Reads a dependency's input stream fully into memory and wraps the bytes, with the dependency
 * name, in a serialized resource payload for remote initialization.
 */
package io.github.cylalio.dfx.rsocket

import io.github.cylalio.dfx.util.Resource
import io.github.cylalio.dfx.util.serialize
import io.rsocket.Payload
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Get the initialization resource payload for the [dependency] composed of the input stream.
 */
internal class RSocketWorkerConnectionRSocketClientResourcePayloadClosure(
    private val dependency: String,
) : suspend (InputStream) -> Payload? {

    override suspend fun invoke(inputStream: InputStream): Payload? {
        // An empty stream returns null, so no resource payload is built. Only the output buffer is
        // closed here, not the input stream.
        val data = ByteArrayOutputStream().use { output ->
            inputStream.transferTo(output)

            output.toByteArray()
        }.takeIf { it.isNotEmpty() } ?: return null

        val buf = Resource(dependency, data).serialize()

        return RSocketWorker.newPayload(buf, "initialize-resource-context")
    }
}
