/*
 * Runs suspending lambdas away from the caller's thread on Dispatchers.Default, in one of three
 * ways: once right away, once after a delay, or again and again with a pause between runs.
 * executeTask and scheduleTask share one long-lived scope, while scheduleRoutineTask starts each
 * loop in a new scope, so its returned Job is the only handle that can stop it. When a task fails,
 * the exception goes to the optional onError callback on the same background coroutine instead of
 * reaching the caller.
 */
package `in`.mellavo.admon.util

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Utility object for executing and scheduling coroutine tasks.
 *
 * This object provides methods to execute background tasks, schedule recurring tasks,
 * and schedule delayed tasks using Kotlin coroutines.
 */
object ExecutorUtil {
    /**
     * Shared by executeTask and scheduleTask, and never cancelled in this object, so their
     * coroutines last until they finish or their own Job is cancelled.
     */
    private val backgroundScope = CoroutineScope(Dispatchers.Default)

    /**
     * Executes a given task (suspending lambda) in a background coroutine.
     * Provides an optional error handler for exceptions.
     *
     * @param runnable The suspending lambda function to execute.
     * @param onError An optional function to handle exceptions that occur during the task. Defaults to an empty lambda.
     */
    fun executeTask(runnable: suspend () -> Unit, onError: (Exception) -> Unit = {}) {
        // No Job is returned, so a caller cannot cancel a task started here.
        backgroundScope.launch {
            try {
                runnable()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Schedules a recurring task (suspending lambda) to execute repeatedly at a specified interval.
     * The task runs within its own coroutine scope and can be cancelled via the returned Job.
     * Ignores CancellationException during cleanup/cancellation, but reports other exceptions.
     *
     * @param runnable The suspending lambda function to execute repeatedly.
     * @param delayMillis The delay in milliseconds between executions.
     * @param onError An optional function to handle non-cancellation exceptions that occur. Defaults to an empty lambda.
     * @return A [Job] instance representing the coroutine, which can be used to cancel the recurring task.
     */
    fun scheduleRoutineTask(
        runnable: suspend () -> Unit,
        delayMillis: Long,
        onError: (Exception) -> Unit = {}
    ): Job {
        return CoroutineScope(Dispatchers.Default).launch {
            try {
                // The first run starts at once. Because the pause begins only after the task
                // returns, a 200 ms task with delayMillis 1000 starts again about every 1200 ms.
                while (isActive) {
                    runnable()
                    delay(delayMillis)
                }
            } catch (e: Exception) {
                // Any exception from runnable leaves the while loop, so one failing run ends the
                // repetition for good and onError is called only once. Cancelling the Job makes
                // delay throw CancellationException, which is dropped here instead of reported.
                if (e is CancellationException) {
                    return@launch
                }
                onError(e)
            }
        }
    }

    /**
     * Schedules a one-time task (suspending lambda) to execute after a specified delay.
     * Ignores CancellationException during cleanup/cancellation, but reports other exceptions.
     *
     * @param runnable The suspending lambda function to execute.
     * @param delayMillis The delay in milliseconds before executing the task.
     * @param onError An optional function to handle non-cancellation exceptions. Defaults to an empty lambda.
     * @return A [Job] instance representing the coroutine, which can be used to cancel the task before it runs.
     */
    fun scheduleTask(
        runnable: suspend () -> Unit,
        delayMillis: Long,
        onError: (Exception) -> Unit = {}
    ): Job {
        return backgroundScope.launch {
            try {
                // If the returned Job is cancelled during this wait, delay throws
                // CancellationException, so runnable is skipped and onError is not called.
                delay(delayMillis)
                runnable()
            } catch (e: Exception) {
                if (e is CancellationException) {
                    return@launch
                }
                onError(e)
            }
        }
    }
}
