/*
 * Lets callers pick, per constant, whether execute cancels a manager: Cancel does, while
 * DoNotCancel keeps the default no-op.
 */
package io.oblatec.sdk.state

import kotlinx.coroutines.N_2
import kotlinx.coroutines.cancel

internal enum class CancellationOption {
    Cancel {
        override fun execute(
            manager: N_2?,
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
        manager: N_2? = null,
        message: String? = null,
    ) = Unit
}
