package io.github.cylalio.dfx.rsocket

import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Creates a coroutine dispatcher backed by a scheduled thread pool with
 * [RSocketWorker.RequestHandler.threads] threads.
 */
internal class RSocketWorkerRequestHandlerDispatcherClosure(
    private val requestHandler: RSocketWorker.RequestHandler,
) : () -> ExecutorCoroutineDispatcher {

  /**
   * Threads are daemons, so they never keep the JVM running, and their context loader is the
   * handler's, so code that loads through the context class loader finds the shipped classes.
   */
  companion object {

    /**
     * Creates and returns a new, not yet started, daemon [Thread] instance.
     *
     * @param runnable the task that should be run when the thread starts.
     *
     * @return the created [Thread] instance.
     */
    private fun createThread(requestHandler: RSocketWorker.RequestHandler, runnable: Runnable): Thread = thread(
        start = false,
        isDaemon = true,
        contextClassLoader = requestHandler.classLoader,
        block = runnable::run,
    )
  }

  /**
   * Creates and returns a new coroutine dispatcher instance.
   *
   * @see [createThread] for the thread creation
   * @return a new instance of [ExecutorCoroutineDispatcher].
   */
  override fun invoke(): ExecutorCoroutineDispatcher = Executors.newScheduledThreadPool(
      requestHandler.threads,
  ) { createThread(requestHandler, it) }.asCoroutineDispatcher()
}
