/*
 * Checks a connection's setup metadata for bearer authentication whose token equals
 * RSocketWorker.TOKEN. The first failed check throws IllegalStateException, which rejects the
 * setup.
 */
package io.github.cylalio.dfx.rsocket

import io.rsocket.ConnectionSetupPayload
import io.rsocket.metadata.AuthMetadataCodec
import io.rsocket.metadata.WellKnownAuthType
import kotlinx.coroutines.CoroutineScope

/** Verifies the [setupPayload] contains the correct authentication details. */
internal class RSocketWorkerCompanionAuthenticateClosure(
    private val setupPayload: ConnectionSetupPayload
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The codec reads below consume this buffer in order, type byte first and then token, so
        // their sequence must stay as it is.
        val byteBuf = setupPayload.sliceMetadata()
        check(AuthMetadataCodec.isWellKnownAuthType(byteBuf)) { "Unrecognized metadata" }
        val authType = AuthMetadataCodec.readWellKnownAuthType(byteBuf)
        check(authType == WellKnownAuthType.BEARER) { "Unexpected auth type $authType" }
        val token = AuthMetadataCodec.readBearerTokenAsCharArray(byteBuf)
        // contentEquals compares the char arrays element by element, whereas == on arrays would
        // compare identity.
        check(token.contentEquals(RSocketWorker.TOKEN)) { "Received invalid token ${String(token)}" }
    }
}
