/*
 * Handles uncaught pool errors: a ServiceConfigurationError raised while a core file location is
 * recorded triggers a delayed retry, and anything else is recorded as a crash.
 */
package tech.dorronix.beep_loader

import java.io.File
import java.util.ServiceConfigurationError

import tech.dorronix.beep_commons.util.Utils

/*
    Exception Handler for the Service Loader Thread Pool
 */
class FactoryExceptionHandler(private val manager: BeepLoaderManager): Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, t: Throwable) {
        Utils.printLog("${BeepLoaderManager.TAG}, From Thread Pool: $t")
        if (t is ServiceConfigurationError) {
            if(manager.coreFileLocation.isNotEmpty()) {
                Utils.printLog("${BeepLoaderManager.TAG}, Is Service Configuration Error, retrying")
                // The retry runs on the pool: it waits 10 seconds, deletes the recorded core file,
                // resets services and checks the core jar again.
                manager.threadPool?.execute {
                    Utils.printLog("${BeepLoaderManager.TAG}: Waiting for 10 seconds before continuing")
                    try {
                        Thread.sleep(10 * 1000)
                    } catch (ex: Exception) {
                    }
                    File(manager.coreFileLocation).delete()
                    manager.resetServices()
                    manager.checkCoreJar()
                }
                return
            }
        }
        // This is reached for non-configuration errors, and for configuration errors once the
        // location has been cleared.
        Utils.recordCrash(t, BeepLoaderManager.TAG, Thread.currentThread().name)
    }
}
