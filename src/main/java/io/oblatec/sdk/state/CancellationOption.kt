/*
 * Lets callers pick, per constant, whether execute cancels a manager: Cancel does, while
 * DoNotCancel keeps the default no-op.
 */
package io.oblatec.sdk.state

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

internal enum class CancellationOption {
    Cancel {
        override fun execute(
            manager: Job?,
            message: String?,
        ) {
            // A null manager skips the call, and a null message falls back to the constant's name,
            // "Cancel".
            manager?.cancel(message ?: name)
        }
    },
    DoNotCancel,
    ;

    @Suppress("EmptyFunctionBlock")
    open fun execute(
        manager: Job? = null,
        message: String? = null,
    ) = Unit
}
