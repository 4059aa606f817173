package io.github.cylalio.dfx.rsocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/** Cancels [job] and waits for it to complete. */
internal class RSocketWorkerStopClosure(
  private val job: Job
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // Joining waits for the finally block that disposes the server.
    job.cancelAndJoin()
  }
}
