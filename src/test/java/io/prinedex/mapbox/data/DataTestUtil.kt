/*
 * join makes the thread finish before result is read, and getOrThrow rethrows its failure on the
 * caller.
 */
package io.prinedex.mapbox.data

import kotlin.concurrent.thread

/** Runs [block] on a background thread (Room refuses queries on the main thread) and returns its result. */
internal fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}
