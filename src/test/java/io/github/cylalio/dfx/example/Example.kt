package io.github.cylalio.dfx.example

import io.github.cylalio.dfx.distribute
import io.github.cylalio.dfx.newWorker
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

/**
 * `worker PORT` serves transforms on PORT until the process is stopped;
 * `HOST:PORT WORD...` prints each word reversed and in upper case, transformed by that worker.
 */
fun main(args: Array<String>) {
    // Expects "worker PORT", or HOST:PORT followed by the words to transform.
    if (args[0] == "worker") {
        val worker = newWorker(args[1].toInt())
        worker.start()
        // The hook stops the worker on exit, releasing the server and its port.
        Runtime.getRuntime().addShutdownHook(thread(start = false) { worker.stop() })
        // Joining the current thread never returns, which keeps main alive while the worker
        // serves.
        Thread.currentThread().join()
    } else {
        val (host, port) = args[0].split(":")
        runBlocking {
            args.drop(1).asFlow()
                .distribute(InetSocketAddress(host, port.toInt())) { word -> flowOf(word.reversed(), word.uppercase()) }
                .collect { println(it) }
        }
    }
}
