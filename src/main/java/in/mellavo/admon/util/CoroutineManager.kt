package `in`.mellavo.admon.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Singleton to manage AdmonMediation SDK coroutine scopes.
 * This ensures proper lifecycle management and cancellation of all background operations.
 */
object CoroutineManager {

    // IO operations (network calls, database operations)
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Default operations (CPU intensive tasks)
    private val defaultScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Flag to track if the manager is initialized
    private var isInitialized = true

    /**
     * Get the IO coroutine scope for network operations
     */
    fun getIOScope(): CoroutineScope = ioScope

    /**
     * Get the default coroutine scope for CPU intensive operations
     */
    fun getDefaultScope(): CoroutineScope = defaultScope

    /**
     * Cancel all IO operations
     */
    fun cancelIOOperations() {
        // A cancelled scope is not recreated. After this, launchIO returns an already cancelled
        // Job and its block never runs.
        ioScope.cancel()
        println("AdmonCoroutineManager: All I/O operations cancelled")
    }

    /**
     * Cancel all default operations
     */
    fun cancelDefaultOperations() {
        // Same as the IO scope: launchDefault cannot run work after this.
        defaultScope.cancel()
        println("AdmonCoroutineManager: All computational operations cancelled")
    }

    /**
     * Cancel all operations and shutdown the manager
     */
    fun shutdown() {
        try {
            ioScope.cancel()
            defaultScope.cancel()
            // This flag is cleared only here and starts true, so it records shutdown and nothing
            // else.
            isInitialized = false
            println("AdmonCoroutineManager: All operations cancelled and manager shutdown")
        } catch (e: Exception) {
            println("AdmonCoroutineManager: Error during shutdown: ${e.message}")
        }
    }

    /**
     * Check if the coroutine manager is still active
     */
    fun isActive(): Boolean {
        // This turns false after either single cancel call too, not only after shutdown.
        return isInitialized && ioScope.isActive && defaultScope.isActive
    }

    /**
     * Launch a coroutine in the IO scope
     */
    fun launchIO(block: suspend CoroutineScope.() -> Unit): Job {
        // Because of the SupervisorJob, a failing child does not cancel the scope or its sibling
        // jobs.
        return ioScope.launch(block = block)
    }

    /**
     * Launch a coroutine in the default scope
     */
    fun launchDefault(start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
        return defaultScope.launch(start = start, block = block)
    }

    /**
     * Get the current status of scopes
     */
    fun getStatus(): String {
        return "CoroutineManager Status: Initialized=$isInitialized, " +
                "IO Scope Active=${ioScope.isActive}, " +
                "Default Scope Active=${defaultScope.isActive}"
    }
}
