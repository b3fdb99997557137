package com.privarix.app.system

import android.content.Context
import android.content.Intent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-action confirmation dialog ([ConfirmActivity]).
 *
 * Lifecycle:
 *  - [ask] registers an outcome id, launches the dialog Activity, suspends for
 *    the user's tap — but no longer than the given timeout (default [TIMEOUT_MS]).
 *  - Whatever the outcome, the id is dropped and any dialog still showing for it
 *    is closed.
 */
object Confirm {
    /** 30 s. */
    const val TIMEOUT_MS = 30_000L

    private val pending   = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    private val next      = AtomicInteger(1)

    /** True while the user hasn't answered id yet. */
    fun isPending(id: Int) = pending.containsKey(id)

    internal fun answer(id: Int, yes: Boolean) {
        // Completing is a no-op for unknown ids or an already completed deferred, so only the
        // first answer counts.
        pending[id]?.complete(yes)
    }

    /**
     * Ask the user for permission. True only if they explicitly tap [ok]
     * within [timeoutMs]; cancel, back button, task-removal, timeout or a
     * failure to show the dialog is false (deny). Suspends the calling coroutine.
     */
    suspend fun ask(
        context: Context,
        title: String,
        message: String,
        ok: String,
        cancel: String,
        timeoutMs: Long = TIMEOUT_MS,
    ): Boolean {
        // Ids start at 1 because ConfirmActivity treats an id of 0 as missing and closes without
        // showing anything.
        val id = next.getAndIncrement()
        val d = CompletableDeferred<Boolean>()
        // This is registered before the Activity starts, so the isPending check in onCreate finds
        // it.
        pending[id] = d
        return try {
            withContext(Dispatchers.Main) {
                context.startActivity(
                    Intent(context, ConfirmActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        )
                        .putExtra(ConfirmActivity.EXTRA_ID, id)
                        .putExtra(ConfirmActivity.EXTRA_TITLE, title)
                        .putExtra(ConfirmActivity.EXTRA_MESSAGE, message)
                        .putExtra(ConfirmActivity.EXTRA_OK, ok)
                        .putExtra(ConfirmActivity.EXTRA_CANCEL, cancel)
                )
            }
            // A timeout yields null, which counts as deny. If the dialog never shows, this waits
            // out the full timeout.
            withTimeoutOrNull(timeoutMs) { d.await() } ?: false
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller sees it, instead of having it turned into a
            // deny.
            throw e
        } catch (e: Exception) {
            false
        } finally {
            // This is removed first, so a late tap finds no entry and is ignored.
            pending.remove(id)
            // NonCancellable lets the dialog still close when the caller was cancelled.
            withContext(NonCancellable + Dispatchers.Main) {
                ConfirmActivity.close(id)
            }
        }
    }
}
