/*
 * Builds routing metadata for a route by splitting it into tags.
 */
package io.github.cylalio.dfx.rsocket

import io.netty.buffer.ByteBufAllocator
import io.rsocket.metadata.RoutingMetadata
import io.rsocket.metadata.TaggingMetadataCodec
import kotlinx.coroutines.CoroutineScope

/** Creates [RoutingMetadata] for the [route]. */
internal class RSocketWorkerCompanionNewRoutingMetadataClosure(
  private val route: String
) : suspend (CoroutineScope) -> RoutingMetadata {

  /**
   * chunked(255) caps each tag at 255 characters. For example, a 600-character route becomes tags
   * of 255, 255 and 90.
   */
  override suspend fun invoke(scope: CoroutineScope): RoutingMetadata =
    TaggingMetadataCodec.createRoutingMetadata(ByteBufAllocator.DEFAULT, route.chunked(255))
}
