// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.util

import java.io.File

class Utils {
    companion object {
        @Volatile
        private var debug = false

        @Volatile
        private var logFile: File? = null

        fun setDebug(isDebug: Boolean) {
            debug = isDebug
        }

        /** Later log lines are also appended to the file at [path]. */
        fun storeLog(path: String) {
            logFile = File(path)
        }

        /** Prints [message] when debugging, and appends it to the log file when one is set. */
        fun printLog(message: String) {
            if (debug) println(message)
            logFile?.let { synchronized(this) { it.appendText(message + System.lineSeparator()) } }
        }

        fun recordCrash(throwable: Throwable, tag: String, threadName: String) {
            printLog("$tag, Crash on $threadName: ${throwable.stackTraceToString()}")
        }
    }
}
